package com.syremex.noteplanner.sync

import com.syremex.noteplanner.data.BlobStore

/** 로컬 이미지 파일을 읽어 바이트로 돌려준다. */
fun readBlob(id: String): ByteArray? = BlobStore.read(id)
