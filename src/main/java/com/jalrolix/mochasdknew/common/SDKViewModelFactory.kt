/*
 * Creates the SDK's ViewModels for ViewModelProvider. create tests the requested class against a
 * fixed list of ViewModel types in order, and the first match is built with the Application held
 * in app and then cast to T. Every listed ViewModel is therefore built through a constructor
 * taking only that Application. A class that matches none of the checks makes create throw
 * IllegalArgumentException. The class is open, so a subclass can override create and fall back to
 * super for these types.
 */
package com.jalrolix.mochasdknew.common

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.ui.blocked_chat.BlockedChatViewModel
import com.jalrolix.mochasdknew.ui.contact.ContactViewModel
import com.jalrolix.mochasdknew.ui.contact_main.ContactMainViewModel
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingViewModel
import com.jalrolix.mochasdknew.ui.conversation_setting.ManagerPermissionGroupViewModel
import com.jalrolix.mochasdknew.ui.conversations.ConversationListViewModel
import com.jalrolix.mochasdknew.ui.conversations.ListGroupViewModel
import com.jalrolix.mochasdknew.ui.create_group.CreateGroupViewModel
import com.jalrolix.mochasdknew.ui.forward.ShareContentViewModel
import com.jalrolix.mochasdknew.ui.image_browser.ChangeBackgroundChatViewModel
import com.jalrolix.mochasdknew.ui.login.LoginViewModel
import com.jalrolix.mochasdknew.ui.manager_member.ManagerMemberViewModel
import com.jalrolix.mochasdknew.ui.official_account.OfficialAccountViewModel
import com.jalrolix.mochasdknew.ui.profile_user.ProfileUserViewModel
import com.jalrolix.mochasdknew.ui.qrcode.JoinGroupByQRViewModel
import com.jalrolix.mochasdknew.ui.qrcode.QRCodeInviteToGroupViewModel
import com.jalrolix.mochasdknew.ui.reaction_detail.ReactionDetailViewModel
import com.jalrolix.mochasdknew.ui.saved_messages.SavedMessageViewModel
import com.jalrolix.mochasdknew.ui.search.SearchViewModel
import com.jalrolix.mochasdknew.ui.search_message.SearchMessageViewModel
import com.jalrolix.mochasdknew.ui.sticker.StickerPreviewViewModel
import com.jalrolix.mochasdknew.ui.sticker.StickerStoreViewModel
import com.jalrolix.mochasdknew.ui.survey.SurveyViewModel
import com.jalrolix.mochasdknew.ui.warehouse.file.FileWarehouseViewModel
import com.jalrolix.mochasdknew.ui.warehouse.link.LinkWarehouseViewModel
import com.jalrolix.mochasdknew.ui.warehouse.photos.PhotosFragmentViewModel

/**
 * app is handed to every ViewModel this factory builds, so they all receive the application-level
 * context.
 */
open class SDKViewModelFactory(val app: Application): ViewModelProvider.NewInstanceFactory() {
    /**
     * isAssignableFrom is true when modelClass is the listed class itself or one of its
     * supertypes. A subclass of a listed type does not match, and it falls through to the
     * exception.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The first matching check wins. If modelClass were a supertype shared by several listed
        // types, the earliest one in this list would be built.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            // The cast is unchecked because T is erased at runtime. The isAssignableFrom check
            // above is what makes the returned object fit the requested class.
            @Suppress("UNCHECKED_CAST")
            return MainViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(ContactViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ContactViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(ConversationListViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ConversationListViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(CreateGroupViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CreateGroupViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(ManagerMemberViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ManagerMemberViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(ConversationSettingViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ConversationSettingViewModel(app) as T
        }

        if (modelClass.isAssignableFrom(ContactMainViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ContactMainViewModel(app) as T
        }

        if (modelClass.isAssignableFrom(ListGroupViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ListGroupViewModel(app) as T
        }

        if (modelClass.isAssignableFrom(SearchViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SearchViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(ShareContentViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ShareContentViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(ProfileUserViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ProfileUserViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(SavedMessageViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SavedMessageViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(BlockedChatViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return BlockedChatViewModel(app) as T
        }

        if (modelClass.isAssignableFrom(ChangeBackgroundChatViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ChangeBackgroundChatViewModel(app) as T
        }

        if (modelClass.isAssignableFrom(OfficialAccountViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return OfficialAccountViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(QRCodeInviteToGroupViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return QRCodeInviteToGroupViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(JoinGroupByQRViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return JoinGroupByQRViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(StickerStoreViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return StickerStoreViewModel(app) as T
        }

        if (modelClass.isAssignableFrom(StickerPreviewViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return StickerPreviewViewModel(app) as T
        }

        if (modelClass.isAssignableFrom(PhotosFragmentViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return PhotosFragmentViewModel(app) as T
        }

        if (modelClass.isAssignableFrom(LinkWarehouseViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return LinkWarehouseViewModel(app) as T
        }

        if (modelClass.isAssignableFrom(FileWarehouseViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return FileWarehouseViewModel(app) as T
        }

        if (modelClass.isAssignableFrom(ManagerPermissionGroupViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return ManagerPermissionGroupViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(SearchMessageViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return SearchMessageViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(ReactionDetailViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return ReactionDetailViewModel(app) as T
        }
        if (modelClass.isAssignableFrom(SurveyViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return SurveyViewModel(app) as T
        }
        // Each check returns as soon as it matches, so this one runs only after every earlier
        // check has failed.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return LoginViewModel(app) as T
        }
        // Reached for any class outside the list. Supporting another ViewModel here means adding
        // one more isAssignableFrom check above this line.
        throw IllegalArgumentException("unknown view model class $modelClass")
    }
}
