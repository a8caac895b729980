/*
 * Creates and checks lowercase UUID ids and asset file names, and builds header-only CSV texts and
 * new documents whose title is trimmed, capped at 180 characters, with a fallback when blank.
 */
package com.renlenia.app.field

import com.renlenia.app.bom.BomCsv
import java.util.UUID

/**
 * validFile also checks the part before the dot with validId, because the name pattern alone
 * allows dashes anywhere.
 */
object FieldRules { private val idPattern=Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"); private val filePattern=Regex("[a-f0-9-]{36}\\.(jpg|pdf)"); fun id()=UUID.randomUUID().toString(); fun validId(s:String)=idPattern.matches(s); fun validFile(s:String)=filePattern.matches(s)&&validId(s.substringBefore('.')); val emptyRows get()=BomCsv.encode(listOf(BomCsv.header)); val emptyPackages get()=BomCsv.encode(listOf(BomCsv.packageHeader)); fun newDocument(title:String,now:Long=System.currentTimeMillis())=FieldDocument(id(),title.trim().take(180).ifBlank{"Замер"},"",now,now) }
