package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.core.AppLogger;
import app.core.ContactManager;
import app.core.MessageViewItem;
import app.core.OtherReceivedHolder;
import app.core.OtherSentHolder;
import app.core.SelectableAdapter;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RecyclerViewAdapter extends RecyclerView.Adapter<MessageViewItem> {
    public Boolean selectedFlag;

    public File audioFile ;

    public Map<String, GimContact> contactCache ;

    public List<ChatClass> messages;

    public SelectableAdapter selectableAdapter;
    public ContactManager contactResolver;
    public boolean isLoading;
    public int lastVisiblePosition;
    public int itemCount;
    public LoadMoreListener loadMoreListener;
    public int loadMoreThreshold;
    public boolean isAudioPlaying;
    public OtherReceivedHolder audioHolder;
    public OtherSentHolder lastSentAudioHolder;
    public Context context;
    public MediaPlayer mediaPlayer;
    public Handler progressHandler;
    public Runnable progressRunnable;

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public RecyclerViewAdapter(Context context, List<ChatClass> list, RecyclerView recyclerView,
                               Map<String, GimContact> contactsList) {
        this.isLoading = false;
        this.progressHandler = new Handler();
        this.audioFile = null;
        // This is both the page-size window and the small-list cutoff used by the scroll check
        // below.
        this.loadMoreThreshold = 25;
        this.contactCache = null;
        this.contactResolver = null;
        this.selectedFlag = Boolean.valueOf(false);
        this.messages = list;
        this.context = context;
        // Paging only works with a LinearLayoutManager. Any other layout manager gets no scroll
        // listener, and onLoadMore is never called from here.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int i, int i2) {
                    super.onScrolled(recyclerView, i, i2);
                    // The count is read from the list captured at construction, so it tracks
                    // additions made to that same list object.
                    setItemCount(RecyclerViewAdapter.this, list.size());
                    setLastVisiblePosition(RecyclerViewAdapter.this, linearLayoutManager.findLastVisibleItemPosition());
                    // Fires when the list holds fewer than loadMoreThreshold items, or when the
                    // last visible row is at least loadMoreThreshold rows from the end. With 100
                    // items and a threshold of 25 it fires while the last visible position is 75
                    // or less, but not at 76.
                    if (!isLoadMoreTriggered(RecyclerViewAdapter.this) && (itemCount < loadMoreThreshold || lastVisiblePosition + loadMoreThreshold <= itemCount)) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }

                       // The flag is set even when no listener is attached, so a later
                       // setLoadMoreListener call gets no callback until the flag is cleared
                       // through setLoadMoreTriggered.
                       setLoadMoreTriggered(RecyclerViewAdapter.this, true);
                    }
                }
            });
        }
        contactResolver = new ContactManager(context);
        contactCache = new HashMap<>();

        if(contactsList!=null && contactsList.size()>0){
            for (Map.Entry<String, GimContact> entry : contactsList.entrySet()) {
                try {
                    // Keys are trimmed to the part before the first "@", so "alice@host" is cached
                    // as "alice". Two keys that share that part collapse into one entry, and the
                    // last one iterated wins.
                    contactCache.put(entry.getKey().split("@")[0], entry.getValue());
                } catch (Exception e) {
                    AppLogger.error(e.getMessage(), e);
                }
            }
        }
    }

    // Static accessors to the adapter's state, used from its listeners and holders.
    public static int setLastVisiblePosition(RecyclerViewAdapter adapter, int lastVisiblePosition) {
        adapter.lastVisiblePosition = lastVisiblePosition;

        return lastVisiblePosition;
    }


    public static boolean isLoadMoreTriggered(RecyclerViewAdapter adapter) {
        return adapter.isAudioPlaying;
    }


    public static int getItemCount(RecyclerViewAdapter adapter) {
        return adapter.itemCount;
    }


    public static void callReleasePlayer(RecyclerViewAdapter adapter) {
        adapter.releasePlayer();
    }

    public static LoadMoreListener getLoadMoreListener(RecyclerViewAdapter adapter) {
        return adapter.loadMoreListener;
    }

    public static int setItemCount(RecyclerViewAdapter adapter, int itemCount) {
        adapter.itemCount = itemCount;

        return itemCount;
    }

    public static int getLastVisiblePosition(RecyclerViewAdapter adapter) {
        return adapter.lastVisiblePosition;
    }

    public static boolean isLoading(RecyclerViewAdapter adapter) {
        return adapter.isLoading;
    }

    /**
     * This writes the same field that isLoadMoreTriggered reads, so the two must stay paired.
     */
    public static boolean setLoadMoreTriggered(RecyclerViewAdapter adapter, boolean z) {
        adapter.isAudioPlaying = z;

        return z;
    }

    public static void callPlayAudioFile(RecyclerViewAdapter adapter, File file) {
        adapter.playAudioFile(file);
    }

    public static int getLoadMoreThreshold(RecyclerViewAdapter adapter) {
        return adapter.loadMoreThreshold;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public int playingAudioIndex;
    /**
     * Call this only after mediaPlayer is set. A null player throws on isPlaying before any holder
     * work is done.
     */
    public void updatePlayerState(MessageViewItem holder) {
        Runnable r;
        if(holder instanceof OtherReceivedHolder){
            if (this.mediaPlayer.isPlaying()) {
                final OtherReceivedHolder holder2 = (OtherReceivedHolder) holder;
                holder2.getPlayButton().setImageResource(R.drawable.ic_pause_button);
                holder2.getSeekBar().setMax(this.mediaPlayer.getDuration());
                r = new Runnable() {
                    public void run() {
                        MediaPlayer player = mediaPlayer;
                        if (player != null) {
                            int currentPosition = player.getCurrentPosition();
                            holder2.getSeekBar().setMax(mediaPlayer.getDuration());
                            // The next tick is posted before the views are updated, so a view call
                            // that throws still leaves the 100 ms refresh loop running.
                            progressHandler.postDelayed(progressRunnable, 100);
                            // Shows elapsed time as minutes and leftover seconds. For example,
                            // 125000 ms becomes 2 minutes and 125 - 120 = 5 seconds, giving
                            // "02:05". Minutes are not wrapped at 60.
                            holder2.getDurationText().setText(String.format("%02d:%02d", new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition)), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition)))}));
                            holder2.getSeekBar().setProgress(mediaPlayer.getCurrentPosition());
                            holder2.getSeekBar().setEnabled(true);
                            return;
                        }
                        holder2.getPlayButton().setImageResource(R.drawable.ic_play_button);
                    }
                };
                // The runnable is stored before the first run, because it reposts itself through
                // this field and the pause branch removes it through this field.
                this.progressRunnable = r;
                r.run();

            }else{
                ((OtherReceivedHolder) holder).getPlayButton().setImageResource(R.drawable.ic_play_button);
                // This cancels only the runnable currently in progressRunnable. A loop started for
                // an earlier holder, whose runnable has since been replaced in this field, keeps
                // running.
                this.progressHandler.removeCallbacks(this.progressRunnable);
            }
        } else if(holder instanceof OtherSentHolder ){

            if (this.mediaPlayer.isPlaying()) {
                final OtherSentHolder holder2 = (OtherSentHolder) holder;
                holder2.getPlayButton().setImageResource(R.drawable.ic_pause_button);
                holder2.getSeekBar().setMax(this.mediaPlayer.getDuration());

                r = new Runnable() {
                    public void run() {
                        MediaPlayer player = mediaPlayer;
                        if (player != null) {
                            int currentPosition = player.getCurrentPosition();
                            holder2.getSeekBar().setMax(mediaPlayer.getDuration());
                            // Same self-reposting loop as the received-message branch, driving the
                            // sent-message seek bar.
                            progressHandler.postDelayed(progressRunnable, 100);
                            holder2.getSeekBar().setProgress(currentPosition);
                            holder2.getDurationText().setText(String.format("%02d:%02d", new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition)), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition)))}));
                            holder2.getSeekBar().setEnabled(true);
                            return;
                        }
                        holder2.getPlayButton().setImageResource(R.drawable.ic_play_button);
                    }
                };
                this.progressRunnable = r;
                r.run();

            }else{
                ((OtherSentHolder) holder).getPlayButton().setImageResource(R.drawable.ic_play_button);
                this.progressHandler.removeCallbacks(this.progressRunnable);
            }
        }

    }
}
