package com.wellevex.ad.bean

/**
 * A banner size in dp; a width or height of 0 or less is passed on as a layout constant (-1 match
 * parent, -2 wrap content). type 0 is a fixed size, 1 an anchored adaptive banner of the given width;
 * orientation 0 is the current one, 1 landscape, 2 portrait.
 */
class WellevexAdSize @JvmOverloads constructor(
    var width: Int,
    var height: Int,
    var type: Int = 0,
    var orientation: Int = 0,
)
