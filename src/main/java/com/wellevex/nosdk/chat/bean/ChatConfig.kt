package com.wellevex.nosdk.chat.bean

/**
 * Settings of a ChatClient: the AES key that the local chat database is encrypted with, and the timeout of each
 * request to the chat server.
 */
class ChatConfig private constructor(val databaseAESKey: String, val apiRequestTimeoutMills: Int) {

    class Builder {
        private var databaseAESKey = ""
        private var apiRequestTimeoutMills = 20_000

        fun setDatabaseAESKey(key: String) = apply { databaseAESKey = key }

        fun setApiRequestTimeoutMills(mills: Int) = apply { apiRequestTimeoutMills = mills }

        fun build() = ChatConfig(databaseAESKey, apiRequestTimeoutMills)
    }
}
