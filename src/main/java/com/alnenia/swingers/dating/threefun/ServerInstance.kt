/*
 * Lazily creates, under a lock, one process-wide holder of the API and IM server addresses. Both
 * start from the release constants and can be changed afterward.
 */
package com.alnenia.swingers.dating.threefun

import com.alnenia.swingers.dating.threefun.constant.AppConstant

class ServerInstance private constructor() {

    companion object {
        val instance: ServerInstance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED, initializer = { ServerInstance() })

        const val DEBUG = false
    }

    var apiUrl = ""
    var imUrl = ""

    init {
        apiUrl = AppConstant.RELEASE_SERVER_API_URL
        imUrl = AppConstant.IM_RELEASE_URL
    }

}
