/*
 * Units in which the entered concrete amount is given.
 */
package com.renlenia.app.concrete

enum class ConcreteMode { TONNES, KG, VOLUME }
