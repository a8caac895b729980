/*
 * Page dimensions; width and height must each lie in 1 to 100000.
 */
package com.renlenia.app.field

data class FieldSize(val width:Int,val height:Int){init{require(width in 1..100_000&&height in 1..100_000){"Недопустимый размер страницы"}}}
