/*
 * Copies the manager's current account into the use case, and throws NullPointerException when no
 * account is set.
 */
package com.jalrolix.mochasdknew.common

import com.jalrolix.mochasdknew.usecase.AuthUseCaseImp

internal fun setAuthUseCaseImpUserInfo(useCase: AuthUseCaseImp, manager: MochaSDKManager) {
    useCase.setUserInfo(manager.reengAccountHandler.reengAccount!!)
}
