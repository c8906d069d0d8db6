package com.telrolin.guardian.screens

import com.telrolin.guardian.model.User

private object UserUidSelector : (User) -> String {
    /**
     * Keys by uid, so two users sharing a uid would collide.
     */
    override fun invoke(user: User): String = user.uid
}
