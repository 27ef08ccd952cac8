package com.syremex.noteplanner.model

import java.util.UUID

/** 새 UUID 생성 — 대문자 하이픈 형식 문자열. */
fun newId(): String = UUID.randomUUID().toString().uppercase()
