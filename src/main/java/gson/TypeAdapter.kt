/*
 * Builds one shared Gson instance that reads and writes four sealed hierarchies polymorphically.
 * Each RuntimeTypeAdapterFactory is made for a base type and given its concrete subtypes. On
 * writing, it adds a type field holding the subtype's simple class name, and on reading, it uses
 * that field to choose the subtype. All factories go onto one GsonBuilder before create(), because
 * a built Gson takes no new factories.
 */
package gson

import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapterFactory
import login.LoginType
import model.FilterContent
import model.FilterItem
import model.WlkState

/**
 * Reified T supplies the base class at the call site, which is why the function must be inline.
 */
inline fun <reified T> valueOf(): RuntimeTypeAdapterFactory<T> = RuntimeTypeAdapterFactory.of(T::class.java)

/**
 * Writing or reading an unregistered subtype throws. Labels need only be unique within one
 * factory, so FilterItem.Location and WlkState.Location can both use Location.
 */
val filterType: RuntimeTypeAdapterFactory<FilterItem> = valueOf<FilterItem>()
        .registerSubtype(FilterItem.Location::class.java)
        .registerSubtype(FilterItem.Category::class.java)
        .registerSubtype(FilterItem.CheckBox::class.java)
        .registerSubtype(FilterItem.Error::class.java)
        .registerSubtype(FilterItem.NumberInput::class.java)
        .registerSubtype(FilterItem.RangeFromTo::class.java)
        .registerSubtype(FilterItem.TextInput::class.java)
        .registerSubtype(FilterItem.Select::class.java)

val loginType: RuntimeTypeAdapterFactory<LoginType> = valueOf<LoginType>()
        .registerSubtype(LoginType.Unauthorized::class.java)
        .registerSubtype(LoginType.Azet::class.java)
        .registerSubtype(LoginType.Facebook::class.java)

val filterContent: RuntimeTypeAdapterFactory<FilterContent> = valueOf<FilterContent>()
        .registerSubtype(FilterContent.Discovery::class.java)
        .registerSubtype(FilterContent.NoAnimation::class.java)
        .registerSubtype(FilterContent.AddReporter::class.java)
        .registerSubtype(FilterContent.UpdateReporter::class.java)

val wlkType: RuntimeTypeAdapterFactory<WlkState> = valueOf<WlkState>()
        .registerSubtype(WlkState.Welcome::class.java)
        .registerSubtype(WlkState.Finish::class.java)
        .registerSubtype(WlkState.Location::class.java)
        .registerSubtype(WlkState.Skip::class.java)
        .registerSubtype(WlkState.TypeAndCategory::class.java)
        .registerSubtype(WlkState.TypeAndSubCategory::class.java)

/**
 * apply returns the same builder, so registration chains straight into create().
 */
fun GsonBuilder.registerTypes(vararg types: TypeAdapterFactory) = apply {
    types.forEach { registerTypeAdapterFactory(it) }
}

val gson: Gson = GsonBuilder()
        .registerTypes(filterType, loginType, filterContent, wlkType)
        .create()
