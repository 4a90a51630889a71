/*
 * Models a catalogue entry that converts to and from org.json objects and records its purchase
 * state in shared preferences, keyed by storeId. The JSONObject constructor reads exactly the keys
 * that toJson writes, so the two must stay in step. setPurchased or setItemPurchased stores a
 * marked value, and isPurchased later checks for that value.
 */
package com.alnovel.omgsys.model

import android.content.Context
import android.util.Log
import com.alnovel.omgsys.util.PrefUti
import java.io.Serializable
import org.json.JSONObject

class CategoryItem : Serializable {
    var itemID: String  = ""
    var pdfName: String  = ""
    var itemName: String  = ""
    var storeId: String?  = ""
    /**
     * -1 means no page is cached; the JSON constructor keeps this default when the key is absent.
     */
    var cachePageNumber: Int  = -1
    var imageId: Int
    var purchaseAble: Boolean? = null

    constructor(itemID: String, itemName: String, imageRId: Int, storeId: String, isPurchaseAble: Boolean?, pdfName:String){
        this.itemID = itemID
        this.itemName = itemName
        this.storeId = storeId
        this.imageId = imageRId
        purchaseAble = isPurchaseAble
        this.pdfName = pdfName
    }

    constructor(jsonObject: JSONObject) {
        itemID = jsonObject.getString("itemID")
        itemName = jsonObject.getString("itemName")
        if (jsonObject.has("storeId")) {
            storeId = jsonObject.getString("storeId")
        }
        imageId = jsonObject.getInt("imageId")
        if (jsonObject.has("isPurchaseAble")) {
            purchaseAble = jsonObject.getBoolean("isPurchaseAble")
        }
        pdfName = jsonObject.getString("pdfName")
        if (jsonObject.has("cachePageNumber")) {
            cachePageNumber = jsonObject.getInt("cachePageNumber")
        }
    }

    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("itemID", itemID)
        obj.put("itemName", itemName)
        // A null storeId or purchaseAble drops its key, because org.json removes a mapping that is
        // put with null; that is why the JSON constructor checks has() before reading these keys.
        obj.put("storeId", storeId)
        obj.put("imageId", imageId)
        obj.put("isPurchaseAble", purchaseAble)
        obj.put("pdfName", pdfName)
        obj.put("cachePageNumber", cachePageNumber)
        return obj
    }

    fun isPurchased(context: Context): Boolean {
        // storeId must be non-null here or the !! throws; a stored value counts as purchased
        // whenever it contains the marker, whatever timestamp follows it.
        val sharedString = PrefUti.getSharedString("A@*1213" + storeId!!, null, context)
        return sharedString != null && sharedString.contains("A28912jhkhj213A3213A")
    }

    fun setPurchased(context: Context) {
        val storeId = storeId
        if (storeId != null) {
            CategoryItem.savePurchased(context, storeId)
        }
    }
    companion object {
        fun setItemPurchased(context: Context, storeId: String) {
            CategoryItem.savePurchased(context, storeId)
        }
        private fun savePurchased(context: Context, storeId: String?) {
            if (storeId != null) {
                // isPurchased matches with contains, so the timestamp appended after the marker
                // does not affect the check.
                PrefUti.setSharedString("A@*1213" + storeId, "A28912jhkhj213A3213A" + System.currentTimeMillis(), context)
                Log.d("CategoryItem", "purchased: $storeId")
            }
        }
    }

}
