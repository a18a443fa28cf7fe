/*
 * Fills a RecyclerView with search results, one row per MediaEntry. Each row shows the author's
 * name and avatar, the entry's getUrl text, and the message with every case-insensitive match of
 * the query highlighted. Authors containing "@conference" are looked up through
 * ContactManager.getGroupContact; all others go through getContact. A tap builds a ChatUI intent
 * from the same lookup and then finishes the search activity. Each bind and each click reads its
 * row from results by position, and messageWrapper is overwritten on every bind.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.nic.gimkerala.Activities.SearchActivity;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchViewHolder> {

    /**
     * Held by reference and read on each bind, click and getItemCount. Changes to this list only
     * show after the usual notify calls.
     */
    public List<MediaEntry> results;
    /**
     * Replaced on every bind, so it only holds the last bound row's message.
     */
    public MessageWrapper messageWrapper;
    public ContactManager contactDb;
    public Context context;
    public SearchActivity activity;
    /**
     * Matched literally and case-insensitively, because every pattern is built as "(?i)" followed
     * by Pattern.quote(query).
     */
    public String query;

    public SearchResultAdapter(Context context, List<MediaEntry> results, String query, SearchActivity activity) {
        this.context = context;
        this.results = results;
        this.messageWrapper = new MessageWrapper();
        this.contactDb = new ContactManager(this.context);
        this.query = query;
        this.activity = activity;
    }

    /**
     * Looks up the list_search views once per holder so that rebinding doesn't search the view
     * tree again.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder {
        public TextView userNameView;
        public TextView timeView;
        public TextView messageView;
        public LinearLayout resultLayout;
        public ImageView avatarView;

        public SearchViewHolder(View view) {
            super(view);
            userNameView = (TextView) view.findViewById(R.id.tvChatUser);
            timeView = (TextView) view.findViewById(R.id.tvChatTime);
            messageView = (TextView) view.findViewById(R.id.tvChatMessage);
            resultLayout = (LinearLayout) view.findViewById(R.id.llSearchResult);
            avatarView = (ImageView) view.findViewById(R.id.imView);
        }
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // still passed so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_search, parent, false);

        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, final int position) {

        // An author containing "@conference" is treated as a group. Its name and photo come from
        // the group contact table.
        if (results.get(position).getAuthor().contains("@conference")) {

            GimContact gimContact = contactDb.getGroupContact(results.get(position).getAuthor());

            if (gimContact != null) {

                holder.userNameView.setText(gimContact.getName());

                if (gimContact.getPhoto() != null) {
                    if (gimContact.getPhoto().toLowerCase().startsWith("https://") || gimContact.getPhoto().toLowerCase().startsWith("http://")) {

                        // The placeholder is always blues. The error image depends on gender, and
                        // "O" is checked before "M" using contains. So "M" gives men, "OM" gives
                        // blues, and "F" or an empty string gives female.
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.blues); // setting place holder

                        if (gimContact.getGender().contains("O")) {
                            options.error(R.drawable.blues);
                        } else {
                            if (gimContact.getGender().contains("M")) {
                                options.error(R.drawable.men);
                            } else {
                                options.error(R.drawable.female);
                            }
                        }
                        // Contacts whose jid starts with this fixed prefix get the bundled robot
                        // icon, and no network request is made.
                        if (gimContact.getJid().startsWith("cbot-nic.in")) {
                            holder.avatarView.setImageResource(R.drawable.ic_robot);
                        } else {

                            // The token is read when the row is bound and sent as a Bearer
                            // Authorization header with the image request.
                            GlideUrl glideUrl = new GlideUrl(gimContact.getPhoto(), new LazyHeaders.Builder().addHeader("Authorization", "Bearer " + UserSession.getToken()).build());
                            // CenterCrop runs first and RoundedCorners(20) second, so the 20-pixel
                            // corners are cut from the already cropped square.
                            Glide.with(context)
                                    .load(glideUrl)
                                    .apply(options)
                                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
                                    .into(holder.avatarView);
                        }

                    } else {

                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.blues); // setting place holder
                        if (gimContact.getGender().contains("O")) {
                            options.error(R.drawable.blues);
                        } else {
                            if (gimContact.getGender().contains("M")) {
                                options.error(R.drawable.men);
                            } else {
                                options.error(R.drawable.female);
                            }
                        }

                        // The photo string is decoded to bytes here and Glide loads the byte array
                        // directly.
                        Glide.with(context)
                                .load(Base64.decode(gimContact.getPhoto(), Base64.DEFAULT))
                                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20))).into(holder.avatarView);

                    }
                } else {

                    // Without a photo, the gender drawable itself is the image. The same options
                    // are applied so that the placeholder and error images match the URL case.
                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.blues); // setting place holder

                    if (gimContact.getGender().contains("O")) {
                        options.error(R.drawable.blues);
                    } else {
                        if (gimContact.getGender().contains("M")) {
                            options.error(R.drawable.men);
                        } else {
                            options.error(R.drawable.female);
                        }
                    }

                    if (gimContact.getGender().contains("O")) {

                        Glide.with(context).load(R.drawable.blues)
                                .apply(options)
                                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
                                .into(holder.avatarView);
                    } else {
                        if (gimContact.getGender().contains("M")) {

                            Glide.with(context).load(R.drawable.men)
                                    .apply(options)
                                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
                                    .into(holder.avatarView);
                        } else {

                            Glide.with(context).load(R.drawable.female)
                                    .apply(options)
                                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
                                    .into(holder.avatarView);
                        }
                    }
                }

            } else {
                // With no contact found, the raw author string is used as the name.
                holder.userNameView.setText(results.get(position).getAuthor());
            }

            holder.timeView.setText(results.get(position).getUrl());
            // The displayed message is taken from the entry's title through MessageWrapper.
            messageWrapper = new MessageWrapper(results.get(position).getTitle());
            String message = messageWrapper.getMessage();
            // The fallback text is the whole message HTML-escaped. If nothing matches or the
            // pattern work throws, the row still shows the plain message.
            String highlightedString = TextUtils.htmlEncode(message);
            // Any exception here is logged, and highlightedString keeps its escaped fallback.
            try {
                // Create the pattern ensuring it's case-INSENSITIVE
                // "(?i)" is the flag for case-insensitive matching.
                // Pattern.quote(query) treats the query as a literal string, not a regex.
                Pattern pattern = Pattern.compile("(?i)" + Pattern.quote(query));

                // Create a Matcher to find the query in the text
                Matcher matcher = pattern.matcher(message);

                // Check if the query was found
                if (matcher.find()) {
                    // Replace ALL case-insensitive occurrences of the query
                    // with the first matched text wrapped in a blue font tag.
                    // The helper uses a case-insensitive regex to get all instances
                    highlightedString = highlight(message, query, matcher.group());
                }
            } catch (Exception ex) {
                AppLogger.error(ex.getMessage(), ex);
            }

            // fromHtml renders only the font tags added by highlight. Every piece of message text
            // was escaped first, so markup in the message shows up as literal text.
            holder.messageView.setText(Html.fromHtml(highlightedString));
        } else {
            // A non-group author is resolved with getContact. From here the avatar logic repeats
            // the group branch.
            GimContact gimContact = contactDb.getContact(results.get(position).getAuthor());

            if (gimContact != null) {

                holder.userNameView.setText(gimContact.getName());

                if (gimContact.getPhoto() != null) {
                    if (gimContact.getPhoto().toLowerCase().startsWith("https://") || gimContact.getPhoto().toLowerCase().startsWith("http://")) {

                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.blues); // setting place holder

                        if (gimContact.getGender().contains("O")) {
                            options.error(R.drawable.blues);
                        } else {
                            if (gimContact.getGender().contains("M")) {
                                options.error(R.drawable.men);
                            } else {
                                options.error(R.drawable.female);
                            }
                        }
                        if (gimContact.getJid().startsWith("cbot-nic.in")) {
                            holder.avatarView.setImageResource(R.drawable.ic_robot);
                        } else {

                            GlideUrl glideUrl = new GlideUrl(gimContact.getPhoto(), new LazyHeaders.Builder().addHeader("Authorization", "Bearer " + UserSession.getToken()).build());
                            Glide.with(context)
                                    .load(glideUrl)
                                    .apply(options)
                                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
                                    .into(holder.avatarView);
                        }

                    } else {
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.blues); // setting place holder
                        if (gimContact.getGender().contains("O")) {
                            options.error(R.drawable.blues);
                        } else {
                            if (gimContact.getGender().contains("M")) {
                                options.error(R.drawable.men);
                            } else {
                                options.error(R.drawable.female);
                            }
                        }

                        Glide.with(context)
                                .load(Base64.decode(gimContact.getPhoto(), Base64.DEFAULT))
                                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20))).into(holder.avatarView);

                    }
                } else {

                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.blues); // setting place holder

                    if (gimContact.getGender().contains("O")) {
                        options.error(R.drawable.blues);
                    } else {
                        if (gimContact.getGender().contains("M")) {
                            options.error(R.drawable.men);
                        } else {
                            options.error(R.drawable.female);
                        }
                    }

                    if (gimContact.getGender().contains("O")) {

                        Glide.with(context).load(R.drawable.blues)
                                .apply(options)
                                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
                                .into(holder.avatarView);
                    } else {
                        if (gimContact.getGender().contains("M")) {

                            Glide.with(context).load(R.drawable.men)
                                    .apply(options)
                                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
                                    .into(holder.avatarView);
                        } else {

                            Glide.with(context).load(R.drawable.female)
                                    .apply(options)
                                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
                                    .into(holder.avatarView);
                        }
                    }
                }

            } else {
                holder.userNameView.setText(results.get(position).getAuthor());
            }

            holder.timeView.setText(results.get(position).getUrl());

            messageWrapper = new MessageWrapper(results.get(position).getTitle());
            // This branch has no try block and always calls highlight. When nothing matches, the
            // query itself is the replacement, but with no match highlight returns only escaped
            // text anyway.
            Matcher matcher = Pattern.compile("(?i)" + Pattern.quote(query)).matcher(messageWrapper.getMessage());
            String highlightedString = highlight(messageWrapper.getMessage(), query, matcher.find() ? matcher.group() : query);
            holder.messageView.setText(Html.fromHtml(highlightedString));
        }

        // Built anew on every bind, so a recycled row's listener always refers to the row's
        // current position.
        holder.resultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent chatUI;
                // A group author always gets EXTRA_CONTACT_JID, even when no group contact exists.
                // IS_LIST_MESSAGE is set only for a known contact whose isList() is true;
                // otherwise IS_GROUP_MESSAGE is set.
                if (results.get(position).getAuthor().contains("@conference")) {
                    GimContact gimContact = contactDb.getGroupContact(results.get(position).getAuthor());
                    chatUI = new Intent(context, ChatUI.class);
                    chatUI.putExtra("EXTRA_CONTACT_JID", results.get(position).getAuthor());
                    if (gimContact != null && gimContact.isList()) {
                        chatUI.putExtra("IS_LIST_MESSAGE", "Y");
                    } else {
                        chatUI.putExtra("IS_GROUP_MESSAGE", "Y");
                    }
                } else {
                    GimContact gimContact = contactDb.getContact(results.get(position).getAuthor());
                    chatUI = new Intent(context, ChatUI.class);
                    // An unknown direct contact passes only the raw author. A known one passes its
                    // stored jid, designation, photo and name.
                    if (gimContact == null) {
                        chatUI.putExtra("EXTRA_CONTACT_JID", results.get(position).getAuthor());
                    } else {
                        chatUI.putExtra("EXTRA_CONTACT_JID", gimContact.getJid());
                        chatUI.putExtra("EXTRA_CONTACT_JID_DESIGNATION", gimContact.getDesignation());
                        chatUI.putExtra("EXTRA_CONTACT_JID_PHOTO", gimContact.getPhoto());
                        chatUI.putExtra("EXTRA_CONTACT_JID_NAME", gimContact.getName());
                    }
                }
                // getLastUpdated is passed as the search id in both branches, so the chat screen
                // can locate the matched message.
                chatUI.putExtra("EXTRA_CONTACT_SEARCH_ID", results.get(position).getLastUpdated());
                activity.startActivity(chatUI);
                // Finishing removes the search screen from the back stack, so going back from the
                // chat doesn't return to the results.
                activity.finish();
            }
        });

    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Copies text to HTML, escaping every stretch between matches and replacing each match with
     * the escaped replacement inside a blue font tag. Every match shows replacement's casing. With
     * text "Hello hello", query "HELLO" and replacement "Hello", the result is two blue "Hello"
     * spans separated by a space. An empty query matches at every position, so "ab" becomes tag,
     * a, tag, b, tag.
     */
    private static String highlight(String text, String query, String replacement) {
        Matcher matcher = Pattern.compile("(?i)" + Pattern.quote(query)).matcher(text);
        StringBuilder builder = new StringBuilder();
        // last is the index just past the previous match, so the text between matches and the tail
        // after the final match are each copied exactly once.
        int last = 0;
        while (matcher.find()) {
            builder.append(TextUtils.htmlEncode(text.substring(last, matcher.start())));
            builder.append("<font color='blue'>").append(TextUtils.htmlEncode(replacement)).append("</font>");
            last = matcher.end();
        }
        builder.append(TextUtils.htmlEncode(text.substring(last)));
        return builder.toString();
    }
}
