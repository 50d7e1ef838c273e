package com.alnenia.swingers.dating.threefun.realm.adapter

import io.realm.OrderedCollectionChangeSet

/**
 * Told by RealmMultiltemTypeAadapter after its auto-updating collection changed and the adapter
 * has redrawn. data is the collection.
 */
interface onRealmDataChangeListener {
    fun onChange(data: Any?, changeSet: OrderedCollectionChangeSet?)
}
