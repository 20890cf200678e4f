/*
 * Checks that a ScanSession comes back equal after being written to a Parcel and read back through
 * its CREATOR, both with a list of cards and with defaults left out. It also checks the default
 * session name built from a timestamp.
 */
package com.melnono.quickapptelecom.model

import android.os.Parcel
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanSessionTest {
    private fun throughParcel(session: ScanSession): ScanSession {
        val parcel = Parcel.obtain()
        session.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, so it must be rewound before CREATOR reads.
        parcel.setDataPosition(0)
        return ScanSession.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun sessionComesBackEqualThroughParcel() {
        val cards = listOf(CardInfo("1234-5678", "SN001"), CardInfo("8765-4321", "SN002"))
        val withCards = ScanSession(name = "Morning", timestamp = 42L, cards = cards, category = "Mobile", subcategory = "Cards", isUploaded = true)
        val empty = ScanSession(name = "Empty", timestamp = 7L, category = "Bills")
        assertEquals(withCards, throughParcel(withCards))
        assertEquals(empty, throughParcel(empty))
    }

    @Test
    fun defaultNameShowsDateAndTime() {
        // Calendar works in the local time zone and keeps the current seconds. The expected name
        // holds only hours and minutes, so neither of these may show in it.
        val timestamp = Calendar.getInstance().apply { set(2024, Calendar.JANUARY, 5, 14, 30) }.timeInMillis
        assertEquals("Scan session 2024-01-05 14:30", ScanSession.generateDefaultName(timestamp))
    }
}
