package com.syremex.noteplanner.sync

import com.syremex.noteplanner.data.BlobStore

/** 다른 기기에서 내려받은 이미지 바이트를 로컬 이미지 저장소에 넣는다. */
fun putDownloadedBlob(id: String, bytes: ByteArray): Boolean = BlobStore.putDownloaded(id, bytes)
