/*
 * Chooses between finding days for given welders and finding welders for a deadline.
 */
package com.renlenia.app.welding

enum class WeldMode { DAYS, PEOPLE }
