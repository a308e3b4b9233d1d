/*
 * Shows live-stream comments in a RecyclerView, with a mode that narrows the list to question-type
 * comments. mComments is always the displayed list. While the question filter is on, mAllComments
 * holds the full list, and every add or remove goes to both lists. toggleCommentType swaps the two
 * lists rather than copying them. onBindViewHolder colours the sender name and the comment text
 * through HTML, then picks a one-line or multi-line background once the text has been laid out.
 */
package com.upyun.shangzhibo.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.bean.Comment;
import com.upyun.shangzhibo.bean.User;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private LinkedList<Comment> mAllComments;
    /**
     * Rows shown on screen; under the question filter this is a filtered copy of mAllComments.
     */
    private LinkedList<Comment> mComments = new LinkedList<>();
    private Context mContext;
    private boolean showAll = true;

    public CommentAdapter(Context context, List<Comment> data) {
        mContext = context;
        mComments.addAll(data);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A missing user is tolerated: role, name and nickname all fall back to the empty string.
        Comment comment = mComments.get(position);
        if (comment.getUser() != null)
            comment.getUser().getAvatar();
        User user = comment.getUser();
        String role = user == null ? "" : comment.getUser().getRole();
        Log.i("comment", "role=" + role);
        // These non-breaking-space entities indent the name only when a label is visible; the
        // no-label branch below clears them.
        String space = "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;";
        // "agent" must match exactly, while "subagent" matches in any letter case; either one
        // outranks the question label.
        if ("agent".equals(role) || "subagent".equalsIgnoreCase(role)) {
            holder.txt_label.setVisibility(View.VISIBLE);
            holder.txt_label.setText("官方");
        } else {
            if (TextUtils.equals(comment.getType(), "question")) {
                holder.txt_label.setVisibility(View.VISIBLE);
                holder.txt_label.setText("问");
            } else {
                space = "";
                holder.txt_label.setVisibility(View.GONE);
            }
        }
        String title = comment.getUser() == null ? "" : comment.getUser().getName();
        // Name wins and nickname is the fallback, so a user with an empty name and nickname "Tom"
        // gets the title "Tom" plus the full-width colon.
        title = TextUtils.isEmpty(title) ? (comment.getUser() != null ? comment.getUser().getNickname() : "") : title;
        title = space + title + "：";
        String content = comment.getContent();
        holder.txt_comment.setText(Html.fromHtml(String.format("<font color='#7DEEFE'>%s</font><font color='#FFFFFF'>%s</font>", title, content)));
        // The line count is only known after the TextView has laid out its text, so the background
        // choice is posted to run after layout.
        holder.txt_comment.post(() -> {
            if (holder.txt_comment.getLineCount() == 1) {
                holder.view_comment.setBackgroundResource(R.drawable.shape_bg_comment_single_line);
            } else {
                holder.view_comment.setBackgroundResource(R.drawable.shape_bg_comment);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mComments.size();
    }

    /**
     * Prepends newer comments, and in filter mode keeps the full list in step. The insert
     * notification uses the displayed count: adding 3 comments of which 1 is a question notifies
     * one inserted row at position 0.
     */
    public void addRecentComment(List<Comment> comments) {
        if (!isShowAll()) {
            mAllComments.addAll(0, comments);
            comments = filter(comments);
        }
        mComments.addAll(0, comments);
        notifyItemRangeInserted(0, comments.size());
    }

    public Comment firstComment() {
        // The anchor of older pages is the oldest loaded comment, questions filter or not.
        LinkedList<Comment> all = isShowAll() ? mComments : mAllComments;
        return all.isEmpty() ? null : all.getFirst();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txt_comment;
        TextView txt_label;
        View view_comment;

        private ViewHolder(View itemView) {
            super(itemView);
            txt_label = itemView.findViewById(R.id.txt_label);
            txt_comment = itemView.findViewById(R.id.txt_comment);
            view_comment = itemView.findViewById(R.id.view_comment);
        }
    }

    public boolean isShowAll() {
        return showAll;
    }

    /**
     * Turning the filter on makes the current full list the backup and displays a new filtered
     * copy. For example, [A question, B, C question] shows [A, C]. Turning it off restores the
     * backup as the displayed list and nulls it.
     */
    public void toggleCommentType() {
        showAll = !showAll;
        if (showAll) {
            mComments = mAllComments;
            mAllComments = null;
        } else {
            mAllComments = mComments;
            mComments = new LinkedList<>(filter(mAllComments));
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps only type "question", in the same order, as a new list, so the input list is left
     * unchanged.
     */
    private List<Comment> filter(List<Comment> comments) {
        List<Comment> collect = comments.stream().filter(item -> {
            return TextUtils.equals(item.getType(), "question");
        }).collect(Collectors.toList());
        return collect;
    }

    /**
     * Appends older comments at the end, splitting them between the full and filtered lists the
     * same way addRecentComment does.
     */
    public void addComment(List<Comment> comments) {
        if (!isShowAll()) {
            mAllComments.addAll(comments);
            comments = filter(comments);
        }
        mComments.addAll(comments);
    }

    /**
     * Drops the first count displayed rows. With 5 rows and count 2, indexes 2 to 4 remain; a
     * count at or above the size leaves the list unchanged. The copy keeps mComments from being a
     * view of the old list.
     */
    public void removeComment(int count) {
        if (count < mComments.size()) {
            List<Comment> subList = mComments.subList(count, mComments.size());
            mComments = new LinkedList<>(subList);
        }
    }

    /**
     * Matches by id, so a null id never matches. The full list loses every match, but the
     * displayed list loses only the first match. nextIndex is read before next() so the removal
     * notification gets that row's position.
     */
    public void removeComment(Comment comment) {
        if (mAllComments != null) {
            mAllComments.removeIf(c -> c.getId() != null && c.getId().equals(comment.getId()));
        }
        ListIterator<Comment> iterator = mComments.listIterator();
        while (iterator.hasNext()) {
            int index = iterator.nextIndex();
            Comment item = iterator.next();
            if (item.getId() != null && comment.getId() != null) {
                if (item.getId().equals(comment.getId())) {
                    iterator.remove();
                    notifyItemRemoved(index);
                    break;
                }
            }
        }
    }
}
