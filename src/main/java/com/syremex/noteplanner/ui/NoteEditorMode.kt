package com.syremex.noteplanner.ui

/** 노트 편집 모드: 글쓰기, 보기, 그리기. */
enum class NoteEditorMode { EDIT, VIEW, DRAW }
