/*
 * ScanSession groups scanned cards into a named, timestamped session with category labels and an
 * upload flag, and it can travel between Android components as a Parcelable. writeToParcel writes
 * the fields in a fixed order, with the card count written before the cards. CREATOR reads them
 * back in exactly that order, so the two must change together. The date helpers format the
 * millisecond timestamp in the device's default locale.
 */
package com.melnono.quickapptelecom.model

import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Représente une session de scan regroupant plusieurs cartes
 */
data class ScanSession(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "Scan Session",
    val timestamp: Long = System.currentTimeMillis(),
    val cards: List<CardInfo> = listOf(),
    val category: String = "",
    val subcategory: String = "",
    var isUploaded: Boolean = false
) : Parcelable {
    
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ScanSession> {
            override fun createFromParcel(parcel: Parcel): ScanSession {
                // These reads mirror writeToParcel field by field. The non-null assertions hold
                // because every string field is non-null when it is written.
                val id = parcel.readString()!!
                val name = parcel.readString()!!
                val timestamp = parcel.readLong()
                // The count prefix tells the loop how many CardInfo records to read before
                // category. For example, 3 means three CardInfo reads happen back to back.
                val cardsSize = parcel.readInt()
                val cards = mutableListOf<CardInfo>()
                for (i in 0 until cardsSize) {
                    cards.add(CardInfo.CREATOR.createFromParcel(parcel))
                }
                val category = parcel.readString()!!
                val subcategory = parcel.readString()!!
                // The boolean is stored as an int, and any nonzero value counts as true.
                val isUploaded = parcel.readInt() != 0
                return ScanSession(id, name, timestamp, cards, category, subcategory, isUploaded)
            }
            override fun newArray(size: Int): Array<ScanSession?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Génère un nom par défaut basé sur la date
         */
        fun generateDefaultName(timestamp: Long): String {
            val date = Date(timestamp)
            // The result reads "Scan session " followed by year-month-day and 24-hour hour:minute.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            return "Scan session ${format.format(date)}"
        }
    }
    
    /**
     * Retourne la date formatée
     */
    fun getFormattedDate(): String {
        val date = Date(timestamp)
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return format.format(date)
    }
    
    /**
     * Retourne l'heure formatée
     */
    fun getFormattedTime(): String {
        val date = Date(timestamp)
        val format = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return format.format(date)
    }
    
    /**
     * Retourne le nombre de cartes dans la session
     */
    fun getCardCount(): Int {
        return cards.size
    }
    
    /**
     * Implémentation de Parcelable
     */
    override fun describeContents(): Int {
        return 0
    }
    
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeLong(timestamp)
        // The count must come before the cards so that createFromParcel knows where the card list
        // ends.
        dest.writeInt(cards.size)
        cards.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(category)
        dest.writeString(subcategory)
        dest.writeInt(if (isUploaded) 1 else 0)
    }
}
