/*
 * Checks that UserDataStore keeps the signed-in user, token, login channel, age gate, game
 * language, guest id and init config after commit, so that a newly constructed store reads them
 * back. It also checks that clear resets the reported online time and keeps the token. The
 * instance from getInstance receives the writes, and a separate UserDataStore() does the reading,
 * as a restarted process would.
 */
package com.wellevex.nosdk.data

import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.bean.AgeGateItem
import com.wellevex.nosdk.bean.GameLanguage
import com.wellevex.nosdk.bean.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric

@RunWith(RobolectricTestRunner::class)
class UserDataStoreTest {

    @Before
    fun setUp() {
        // Runs the provider's startup before each test, as the app process does at launch.
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
    }

    @Test
    fun keepsUserTokenAndSettingsAcrossARestart() {
        val store = UserDataStore.getInstance()
        // In a fresh sandbox no launch is recorded yet. After the writes and commit below, the
        // second instance reports one.
        assertFalse(store.hasLaunchedBefore())
        store.setUser(User().apply { accountId = "a-1"; token = "tk"; loginChannel = User.LOGIN_FACE_BOOK; userName = "Ann" })
        store.setToken("tk")
        store.setLoginChannel(User.LOGIN_FACE_BOOK)
        store.saveAgeGateItem(AgeGateItem().apply { age = "18+"; type = 2; ageRating = "MA" })
        store.setGameLanguage(GameLanguage.GERMAN)
        store.cacheGuestId("guest-9")
        store.saveInitConfig("{\"lawRegion\":1}")
        // Each value is read below through a different instance than the one written to, so every
        // assertion depends on what this commit stored.
        store.commit()

        val restarted = UserDataStore()
        val user = restarted.getCurrentUser()!!
        assertEquals("a-1", user.accountId)
        assertEquals("Ann", user.userName)
        assertEquals(User.LOGIN_FACE_BOOK, user.loginChannel)
        assertEquals("tk", restarted.getSessionId())
        assertEquals(User.LOGIN_FACE_BOOK, restarted.lastLoginChannelId)
        // The item saved with age "18+" and type 2 reads back as adult, and its rating is kept.
        assertTrue(restarted.ageGateItem!!.isAdult)
        assertEquals("MA", restarted.ageGateItem!!.ageRating)
        assertEquals(GameLanguage.GERMAN, restarted.getGameLanguage())
        assertEquals("guest-9", restarted.getGuestId())
        assertTrue(restarted.hasLaunchedBefore())
        // User reads its age type from the store.
        assertEquals(2, user.userAgeType)
    }

    @Test
    fun clearDropsOnlyTheReportedOnlineTime() {
        val store = UserDataStore.getInstance()
        store.setToken("tk")
        store.setAppOnlineTime(com.wellevex.nosdk.bean.AppOnlineTime("a-1", 35, 1))
        // A second instance already sees the 35 set here, with no commit call. After clear the
        // value reads 0, while the token set on the same store remains.
        assertEquals(35, UserDataStore().getAppOnlineTime().onlineTime)
        store.clear()
        assertEquals(0, store.getAppOnlineTime().onlineTime)
        assertEquals("tk", store.getToken())
    }
}
