/*
 * Same as the AuthUseCaseImp variant, but for the AuthUseCase type.
 */
package com.jalrolix.mochasdknew.common

import com.jalrolix.mochasdknew.usecase.AuthUseCase

internal fun setAuthUseCaseUserInfo(useCase: AuthUseCase, manager: MochaSDKManager) {
    useCase.setUserInfo(manager.reengAccountHandler.reengAccount!!)
}
