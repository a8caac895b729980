/*
 * A scale reference: two different points and a finite length in metres above zero and at most
 * 1e9.
 */
package com.renlenia.app.field

data class FieldScale(val a:FieldPoint,val b:FieldPoint,val metres:Double){init{require(a!=b&&metres.isFinite()&&metres>0&&metres<=1_000_000_000){"Масштаб: разные точки и положительная длина"}}}
