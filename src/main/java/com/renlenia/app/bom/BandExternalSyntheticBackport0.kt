package com.renlenia.app.bom
