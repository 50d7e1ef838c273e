/*
 * Each bindView call returns its own Lazy delegate, which runs its lookup on the first read of the
 * property and caches the result. The Activity and Fragment versions throw IllegalStateException
 * naming the property when the id is missing; bindOptionalView yields null instead.
 */
package com.alnenia.swingers.dating.threefun.base.kotterknife

import android.app.Activity
import android.support.v4.app.Fragment
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * View binding by property delegation: the view is looked up by id on first access and kept.
 */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
        Lazy { activity: Activity, property -> activity.findViewById<V>(id) ?: viewNotFound(id, property) }

/**
 * Reading the property before the fragment has a view finds nothing and throws.
 */
fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> =
        Lazy { fragment: Fragment, property -> fragment.view?.findViewById<V>(id) ?: viewNotFound(id, property) }

fun <V : View> Fragment.bindOptionalView(id: Int): ReadOnlyProperty<Fragment, V?> =
        Lazy { fragment: Fragment, _ -> fragment.view?.findViewById<V>(id) }

private fun viewNotFound(id: Int, property: KProperty<*>): Nothing =
        throw IllegalStateException("View ID $id for '${property.name}' not found.")

private class Lazy<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private object EMPTY

    // EMPTY marks not-yet-looked-up as distinct from null, so a null from bindOptionalView is
    // cached and not searched again.
    private var value: Any? = EMPTY

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == EMPTY) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
