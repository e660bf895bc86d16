package com.wellevex.common.env

/**
 * The server environments; the ordinal is the code the debug view shows (0 release, 1 preview, 2 test, 3 QA1).
 */
enum class Environment {
    RELEASE,
    PREVIEW,
    TEST,
    QA1
}
