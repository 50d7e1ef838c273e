/*
 * Declares a Realm schema module limited to the chat session and message model classes.
 */
package com.alnenia.swingers.dating.threefun.realm;

import com.alnenia.swingers.dating.threefun.realm.model.ChatSessionModel;
import com.alnenia.swingers.dating.threefun.realm.model.MessageBean;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {ChatSessionModel.class, MessageBean.class})
public class ThreeFunModule {
}
