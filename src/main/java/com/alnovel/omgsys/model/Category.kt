/*
 * Groups a named, identified list of CategoryItem entries. It is Serializable, so a whole
 * category, items included, can be passed through Java serialization.
 */
package com.alnovel.omgsys.model

import java.io.Serializable

class Category : Serializable {
    var categoryId:String
    var categoryItemArray:ArrayList<CategoryItem>
    var categoryName:String

    constructor(
        categoryId: String,
        categoryName: String,
        categoryItemArray: ArrayList<CategoryItem>
    ){
        this.categoryId = categoryId
        this.categoryName = categoryName
        this.categoryItemArray = categoryItemArray
    }

}
