package com.wellevex.nosdk.chat.bean

/**
 * One page (from 1) of the world rooms of a language.
 */
class QueryWorldRoomListResult(val page: Int, val totalPage: Int, val roomList: List<Room>) {

    class Room(val roomId: String, val lang: Int, val memberCount: Int)
}
