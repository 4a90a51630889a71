/*
 * Round-trips the app's model classes through their JSON forms and checks how missing or null
 * fields are read back. It then loads every FontFile font type and builds a PButton with no font
 * attribute. Everything is built and compared in memory.
 */
package com.alnovel.omgsys.model

import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.util.FontFile
import com.alnovel.omgsys.widgets.PButton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest : AppTest() {

    @Test
    fun modelsReadAndWriteTheirJson() {
        val news = News(7, "a.png", "2024-05-01", title = "Season", content = "<p>Back</p>")
        assertEquals(news, News.fromJson(news.toJson()))

        // cachePageNumber is set after construction, so the copy having 12 shows that toJson
        // writes it too; the second item shows that a null purchaseAble comes back as null.
        val item = CategoryItem("1", "Book", 3, "store.book", true, "book.pdf").apply { cachePageNumber = 12 }
        val copy = CategoryItem(item.toJson())
        assertEquals(listOf("1", "Book", 3, "store.book", true, "book.pdf", 12),
            listOf(copy.itemID, copy.itemName, copy.imageId, copy.storeId, copy.purchaseAble, copy.pdfName, copy.cachePageNumber))
        assertNull(CategoryItem(CategoryItem("2", "Free", 4, "store.free", null, "free.pdf").toJson()).purchaseAble)

        val user = JSONObject("""{"id":5,"name":"Demo User","email":"demo@example.com","mobile":null,
            "qr_code":"q","image":"/u.png","country_id":1,"country":"Northland"}""")
        val signedIn = SUser(user, "t")
        // The numeric id and country_id come back as strings, and a JSON null mobile becomes
        // Kotlin null; once "country" is removed, countryId is null even though country_id is
        // still present.
        assertEquals(listOf("5", "1", "Northland", null), listOf(signedIn.id, signedIn.countryId, signedIn.countryName, signedIn.mobile))
        user.remove("country")
        assertNull(SUser(user, "t").countryId)

        assertEquals("+901", SUserCountry(JSONObject("""{"id":1,"name":"Northland","country_code":"+901"}""")).phoneCode)
        assertEquals("", SUserCountry(JSONObject("""{"id":2,"name":"Southland"}""")).phoneCode)
    }

    @Test
    fun fontFileLoadsEveryFontItNamesAndAButtonWithoutAFontKeepsTheThemes() {
        for (type in FontFile.FontType.values()) assertNotNull(type.name, FontFile.typefaceFor(type, app))
        assertNotNull(PButton(app, Robolectric.buildAttributeSet().build()).typeface)
    }
}
