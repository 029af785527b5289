/*
 * Collects references to the chat screen's views in one object so they can be passed around
 * together. Each view sits in a private field with a plain getter and setter, and there is no
 * logic, validation or copying, so a getter returns exactly the instance last set. Every field
 * starts as null and stays null until its setter runs, so code that reads a view must run after
 * the views have been set.
 */
package com.jalrolix.mochasdknew.ui.chat;

import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrolix.mochasdknew.widget.MyChatEditText;

/**
 * The views of the chat screen that ChatFragment looks up in initView and hands to
 * ChatFragmentViewController and BottomChatViewController. A bean, because the callers use both
 * property syntax and getX().
 */
public class ViewChatContainer {
    /**
     * coordinatorLayout and constraintLayout are separate fields of different types; setting one
     * does not fill the other.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * recyclerViewMessage and recyclerViewTagPerson are both RecyclerViews but separate fields, so
     * the setter decides which list a view becomes.
     */
    private RecyclerView recyclerViewMessage;
    private AppCompatImageView icBackChat;
    private AppCompatImageView icEmoji;
    private AppCompatImageView icExtendFunction;
    private AppCompatImageView icSelectImage;
    private AppCompatImageView icTakeImage;
    private AppCompatTextView tvNameConversation;
    private AppCompatTextView tvOnlineStatus;
    /**
     * Typed as a plain ViewGroup rather than a concrete layout, so any container can be set here;
     * callers that need layout-specific methods must cast.
     */
    private ViewGroup layoutInputMessage;
    private ConstraintLayout constraintLayout;
    /**
     * Typed as the project's own MyChatEditText, so only that class or a subclass can be stored
     * here.
     */
    private MyChatEditText edtInputMessage;
    private AppCompatImageView icSendMessage;
    private AppCompatImageView icCallAudio;
    private AppCompatImageView icCallVideo;
    private AppCompatImageView icSetting;
    private RecyclerView recyclerViewTagPerson;
    private AppCompatImageView ivBackground;

    /**
     * The accessors mirror the fields one to one; a setter replaces the reference without touching
     * the old view, and passing null clears it.
     */
    public CoordinatorLayout getCoordinatorLayout() { return coordinatorLayout; }
    public void setCoordinatorLayout(CoordinatorLayout v) { coordinatorLayout = v; }
    public RecyclerView getRecyclerViewMessage() { return recyclerViewMessage; }
    public void setRecyclerViewMessage(RecyclerView v) { recyclerViewMessage = v; }
    public AppCompatImageView getIcBackChat() { return icBackChat; }
    public void setIcBackChat(AppCompatImageView v) { icBackChat = v; }
    public AppCompatImageView getIcEmoji() { return icEmoji; }
    public void setIcEmoji(AppCompatImageView v) { icEmoji = v; }
    public AppCompatImageView getIcExtendFunction() { return icExtendFunction; }
    public void setIcExtendFunction(AppCompatImageView v) { icExtendFunction = v; }
    public AppCompatImageView getIcSelectImage() { return icSelectImage; }
    public void setIcSelectImage(AppCompatImageView v) { icSelectImage = v; }
    public AppCompatImageView getIcTakeImage() { return icTakeImage; }
    public void setIcTakeImage(AppCompatImageView v) { icTakeImage = v; }
    public AppCompatTextView getTvNameConversation() { return tvNameConversation; }
    public void setTvNameConversation(AppCompatTextView v) { tvNameConversation = v; }
    public AppCompatTextView getTvOnlineStatus() { return tvOnlineStatus; }
    public void setTvOnlineStatus(AppCompatTextView v) { tvOnlineStatus = v; }
    public ViewGroup getLayoutInputMessage() { return layoutInputMessage; }
    public void setLayoutInputMessage(ViewGroup v) { layoutInputMessage = v; }
    public ConstraintLayout getConstraintLayout() { return constraintLayout; }
    public void setConstraintLayout(ConstraintLayout v) { constraintLayout = v; }
    public MyChatEditText getEdtInputMessage() { return edtInputMessage; }
    public void setEdtInputMessage(MyChatEditText v) { edtInputMessage = v; }
    public AppCompatImageView getIcSendMessage() { return icSendMessage; }
    public void setIcSendMessage(AppCompatImageView v) { icSendMessage = v; }
    public AppCompatImageView getIcCallAudio() { return icCallAudio; }
    public void setIcCallAudio(AppCompatImageView v) { icCallAudio = v; }
    public AppCompatImageView getIcCallVideo() { return icCallVideo; }
    public void setIcCallVideo(AppCompatImageView v) { icCallVideo = v; }
    public AppCompatImageView getIcSetting() { return icSetting; }
    public void setIcSetting(AppCompatImageView v) { icSetting = v; }
    public RecyclerView getRecyclerViewTagPerson() { return recyclerViewTagPerson; }
    public void setRecyclerViewTagPerson(RecyclerView v) { recyclerViewTagPerson = v; }
    public AppCompatImageView getIvBackground() { return ivBackground; }
    public void setIvBackground(AppCompatImageView v) { ivBackground = v; }
}
