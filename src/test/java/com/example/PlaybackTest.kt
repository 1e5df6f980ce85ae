/*
 * Drives the player of a view model with no screen against a local StreamServer, and checks from
 * the server's recorded requests which URL, query and headers each play produced. Each test fills
 * the database through startViewModel and then waits with awaitMain, which moves the main looper
 * forward in step with real time. ExoPlayer loads on its own threads and reports back through the
 * main looper, so plain assertions right after a call would see stale state. Requests pile up for
 * the whole test, so checks count them by path instead of taking the latest one.
 */
package com.example

import android.os.Looper
import com.example.top10live.data.config.AppSettings
import com.example.top10live.data.model.Channel
import com.example.top10live.data.model.PlayerState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val server = StreamServer()

    @After
    fun stop() {
        closeApps()
        server.close()
    }

    /**
     * Matching is on the path alone, ignoring the query, so signed and unsigned plays of /s.m3u8
     * fall in one count.
     */
    private fun requests(path: String) = server.requests.filter { it.path == path }

    /**
     * Waits until at least count requests have reached path and returns the count-th one, counting
     * from one: count 2 gives the second request, at index 1.
     */
    private fun awaitRequest(path: String, count: Int = 1): StreamServer.Request {
        awaitMain { requests(path).size >= count }
        return requests(path)[count - 1]
    }

    @Test
    fun selectingAChannelPlaysItsStreamWithItsHeaders() {
        // Channel a carries a header suffix after the pipe, as name=value pairs joined by &; as
        // channel number 1 it is the one expected to start on its own.
        val viewModel = startViewModel(
            """{"channels": {
                "a": {"channelNumber": 1, "streamUrl": "${server.base}/a.wav|Referer=http://ref.example/&User-Agent=Top10Live"},
                "h": {"channelNumber": 2, "streamUrl": "${server.base}/live.m3u8"}}}"""
        )
        val player = viewModel.playerManager
        awaitMain { player.isPlaying.value }
        val first = requests("/a.wav").first()
        assertEquals("http://ref.example/", first.headers["Referer"])
        // The JDK HttpServer normalises header names to a first capital and lower case after it,
        // which is why the keys read User-agent and X-sum.
        assertEquals("Top10Live", first.headers["User-agent"])

        viewModel.selectChannel(viewModel.channels.value[1])
        awaitRequest("/live.m3u8")
        // An .m3u8 URL is expected to be played as HLS, with that MIME type on the media item; the
        // player then fetches the playlist's seg.wav.
        assertEquals("application/x-mpegURL", player.player!!.currentMediaItem!!.localConfiguration!!.mimeType)
        awaitRequest("/seg.wav")
    }

    @Test
    fun headerSuffixIsSplitIntoRequestHeaders() {
        // An empty database means nothing starts on its own, so only the explicit playChannel
        // calls reach the server.
        val player = startViewModel("{}").playerManager
        player.playChannel("${server.base}/plain.wav")
        // With no suffix, a default User-Agent beginning with Mozilla/5.0 is expected.
        assertTrue(awaitRequest("/plain.wav").headers.getValue("User-agent").startsWith("Mozilla/5.0"))

        // Traced: Referer= has an empty value and is dropped; =x has an empty name and is dropped;
        // X-Sum=1=2 splits at the first = into 1=2; the repeated X-Id keeps the last value, 2; and
        // the lower-case user-agent replaces the default.
        player.playChannel("${server.base}/mixed.wav|Referer=&=x&X-Sum=1=2&X-Id=1&X-Id=2&user-agent=mine")
        val headers = awaitRequest("/mixed.wav").headers
        assertNull(headers["Referer"])
        assertEquals("1=2", headers["X-sum"])
        assertEquals("2", headers["X-id"])
        assertEquals("mine", headers["User-agent"])

        // A leading pipe leaves an empty URL before the suffix, so the play fails without any
        // request.
        player.playChannel("|${server.base}/leading.wav")
        awaitMain { player.errorMessage.value != null }
        assertTrue(requests("/leading.wav").isEmpty())
    }

    @Test
    fun signedUrlReplacesTheQueryAndKeepsTheHeaderSuffix() {
        val player = startViewModel("{}").playerManager
        val stream = "${server.base}/s.m3u8?id=5&t=1|Referer=http://ref.example/"
        server.authAnswer = """{"ok": true, "sig": "S1", "exp": 99, "id": "7"}"""
        player.playChannel(stream, authUrl = "${server.base}/auth")
        val signed = awaitRequest("/s.m3u8")
        // Traced: the signer's id 7 replaces the stream's id 5, t is dropped, and exp and sig are
        // appended in that order; the suffix after the pipe still becomes the Referer header.
        assertEquals("id=7&exp=99&sig=S1", signed.query)
        assertEquals("http://ref.example/", signed.headers["Referer"])

        server.authAnswer = """{"ok": true, "sig": "S2", "exp": 100}"""
        player.playChannel(stream, authUrl = "${server.base}/auth")
        // This answer has no id, so the stream's own id 5 stays, followed by the new exp and sig.
        assertEquals("id=5&exp=100&sig=S2", awaitRequest("/s.m3u8", 2).query)

        server.authAnswer = """{"ok": false}"""
        player.playChannel(stream, authUrl = "${server.base}/auth")
        // A refused signature leaves the stream's query exactly as written.
        assertEquals("id=5&t=1", awaitRequest("/s.m3u8", 3).query)

        // Stopped or released while the signer answers: the signed stream never starts.
        for ((count, end) in listOf(4 to player::stop, 5 to player::release)) {
            player.playChannel(stream, authUrl = "${server.base}/auth")
            end()
            // count is the running total of /auth calls, 4 on the first pass and 5 on the second;
            // once that call has arrived, the next line gives the player about another second, 20
            // steps of 50 ms, to show that no fourth /s.m3u8 request follows.
            awaitMain { requests("/auth").size == count }
            repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
            assertEquals(3, requests("/s.m3u8").size)
            assertEquals(PlayerState.IDLE, player.playerState.value)
        }
    }

    @Test
    fun failedStreamTriesTheBackupThenReconnectsThreeTimes() {
        val player = startViewModel("{}").playerManager
        // The flag must be on before the play, since the reconnect attempts below depend on it.
        AppSettings.updateAutoReconnect(true)
        player.playChannel("${server.base}/dead", backupUrl = "${server.base}/spare")
        awaitRequest("/dead")
        // The primary fails at once because its body is not media, and the backup is tried next.
        awaitRequest("/spare")
        for (attempt in 1..3) {
            // Attempt n shows (n/3) in the message; the test then moves the looper on by 2n
            // seconds, that is 2, 4 and 6, and expects one more request to the backup each time,
            // never to the primary.
            awaitMain { player.errorMessage.value?.contains("($attempt/3)") == true }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2L * attempt))
            awaitRequest("/spare", attempt + 1)
        }
        awaitMain { player.errorMessage.value == "Stream error. Tap retry to reconnect." }
        // Throughout the reconnects the primary was fetched only once.
        assertEquals(1, requests("/dead").size)

        // Retry starts over from the primary URL.
        player.retry()
        awaitRequest("/dead", 2)

        AppSettings.updateAutoReconnect(false)
        // With auto-reconnect off, the backup is still tried, and its failure goes straight to the
        // final message with no counted attempts.
        player.playChannel("${server.base}/dead2", backupUrl = "${server.base}/spare2")
        awaitRequest("/spare2")
        awaitMain { player.errorMessage.value == "Stream error. Tap retry to reconnect." }
    }

    @Test
    fun playPauseMuteAndVolumeSteps() {
        val viewModel = startViewModel("""{"channels": {"a": {"streamUrl": "${server.base}/a.wav"}}}""")
        val player = viewModel.playerManager
        awaitMain { player.isPlaying.value }
        player.togglePlayPause()
        awaitMain { !player.isPlaying.value }
        player.togglePlayPause()
        awaitMain { player.isPlaying.value }

        // Muting after 0.1 is expected to read 0 and muted, and unmuting to give 0.3 rather than
        // the earlier 0.1.
        player.setVolume(0.1f)
        player.toggleMute()
        assertEquals(0f to true, player.volume.value to player.isMuted.value)
        player.toggleMute()
        assertEquals(0.3f to false, player.volume.value to player.isMuted.value)
        // 0.95 plus one step is clamped to 1, both on the flow and on the ExoPlayer instance.
        player.setVolume(0.95f)
        player.volumeUp()
        assertEquals(1f, player.volume.value)
        assertEquals(1f, player.player!!.volume)
        // 0.05 minus one step reaches 0, which is also reported as muted.
        player.setVolume(0.05f)
        player.volumeDown()
        assertEquals(0f to true, player.volume.value to player.isMuted.value)
        // A negative volume is clamped to 0.
        player.setVolume(-2f)
        assertEquals(0f, player.volume.value)
    }

    @Test
    fun nextAndPreviousWrapAroundThePlayableChannels() {
        // Channel d has no streamUrl, so only a, b and c can be played, and the wrapping skips d.
        val viewModel = startViewModel(
            """{"channels": {
                "a": {"channelNumber": 1, "streamUrl": "${server.base}/a.wav"},
                "b": {"channelNumber": 2, "streamUrl": "${server.base}/b.wav"},
                "c": {"channelNumber": 3, "streamUrl": "${server.base}/c.wav"},
                "d": {"channelNumber": 4}}}"""
        )
        val active = { viewModel.activeChannel.value?.id }
        assertEquals("a", active())
        // Going back from the first playable channel wraps to c, the last playable one.
        viewModel.previousChannel()
        assertEquals("c", active())
        viewModel.nextChannel()
        assertEquals("a", active())

        // Picking the channel with no stream leaves the player idle and not playing.
        viewModel.selectChannel(viewModel.channels.value.single { it.id == "d" })
        awaitMain { viewModel.playerManager.playerState.value == PlayerState.IDLE }
        assertFalse(viewModel.playerManager.isPlaying.value)
        // Going forward after that pick is expected to land on b.
        viewModel.nextChannel()
        assertEquals("b", active())
        // A channel absent from the list; going back from it is expected to give c.
        viewModel.selectChannel(Channel(id = "gone", streamUrl = "${server.base}/gone.wav"))
        viewModel.previousChannel()
        assertEquals("c", active())
    }
}
