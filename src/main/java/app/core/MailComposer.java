/*
 * Exports a list of chat messages as an HTML email and uploads it to a configured server endpoint.
 * sendEmail calls writeMailFile, which first calls buildHtmlBody to render the messages and
 * collect attachment entries into the shared attachmentPaths list. writeMailFile then builds a
 * MIME multipart message from the HTML and those entries and writes it to _mail.txt in the app
 * cache directory. sendEmail checks that file's size and streams it through StreamBody as the body
 * of an authenticated POST. Contact names come from ContactManager and are memoised in
 * contactCache for the life of the instance.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class MailComposer
{
    /**
     * Used for the cache directory holding _mail.txt, for reading the endpoint preference and for
     * building the ContactManager.
     */
    public Context context = null;
    /**
     * Rebuilt by every buildHtmlBody call and read afterwards by writeMailFile; index n-1 holds
     * the entry behind placeholder n. Concurrent calls on one instance would overwrite each
     * other's list.
     */
    public ArrayList<String> attachmentPaths;
    public ContactManager contactStore = null;
    /**
     * Keyed by the JID part before '@'; it can hold null values for contacts the store does not
     * know.
     */
    public Map<String, GimContact> contactCache = null;

    public MailComposer(Context context) {
        this.context = context;
        contactStore = new ContactManager(context);
        contactCache = new HashMap<>();
    }
    /**
     * Returns "OK" on a 2xx response and "FAILED" on a non-2xx response or an IO or MIME error. It
     * returns a readable message instead when no email id is set, or when the mail file is missing
     * or too large.
     */
    public String sendEmail(List<ChatClass> messages, String groupName) {

        String strResult = "FAILED"; // Failed
        try {
            if(UserSession.getEmailId() == null || UserSession.getEmailId().isEmpty()) return "Email id not updated.";
            String messageContent = writeMailFile(groupName, messages);
            File mailFile = new File(context.getCacheDir(), "_mail.txt");
            // Integer division gives whole megabytes, truncated: a 30.9 MB file yields 30 and
            // passes the check below, while a 31 MB file yields 31 and is refused.
            String mailFileSize = String.valueOf(mailFile.length() / (1024*1024));
            int size = Integer.parseInt(mailFileSize);
            // File.length() is 0 for a missing file, and writeMailFile deletes the file when
            // writing fails, so that failure is reported here.
            if(!mailFile.exists() || mailFile.length() <= 0) return "Unable to create mail content.";
            if(size > 30) {
                return "Total message size should be below 25 MB.";

            }
            // The endpoint is the stored messaging-email preference with v4 appended.
            String url = String.format(PreferenceStore.getString(context, "messaging-email")) + "v4";

            OkHttpClient client = new OkHttpClient.Builder()
                                .certificatePinner(DefaultRequestOptions.create())
                                .connectTimeout(10, TimeUnit.SECONDS)
                                .readTimeout(120, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .build();

            FileInputStream messageStream = new FileInputStream(mailFile);
            MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");
            RequestBody fileBody = new StreamBody().createRequestBody(MEDIA_TYPE_MARKDOWN, messageStream);
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + UserSession.getAccessToken())
                    .header("Content-Type", "text/plain")
                    .header("Accept", "application/json")
                    .post(fileBody)
                    .build();

            // execute() blocks the calling thread until a response arrives; a timeout or
            // connection failure throws IOException, which the outer catch logs, leaving the
            // result FAILED.
            Response response = client.newCall(request).execute();



            if (response.isSuccessful()) {
                strResult = "OK"; // Success
            }
            else {
                try {
                    // Error bodies are read as JSON; a non-JSON body makes the constructor throw,
                    // and the inner catch only logs it, so the result stays FAILED.
                    String apiResponse = response.body().string();
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    AppLogger.log("API Call " + apiResponse, null);

                    // Refresh the session when the server reports code AUTH003
                    if (jsonObject.has("code") && jsonObject.getString("code").equalsIgnoreCase("AUTH003")) {
                        SessionManager.refreshTokenIfExpired(true);
                    }
                }
                catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }

        } catch (IOException | MessagingException e) {
            AppLogger.log(e.getMessage(), e);

        }
        return strResult;
    }

    /**
     * Wraps an already open InputStream as an OkHttp request body, so the file is streamed rather
     * than loaded into memory.
     */
    public class StreamBody {
        public RequestBody createRequestBody(final MediaType mediaType, final InputStream inputStream) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public long contentLength() {
                    // For the FileInputStream passed by sendEmail, available() reports the bytes
                    // not yet read, so the length is meaningful only before writeTo consumes the
                    // stream; an IOException reports 0.
                    try {
                        return inputStream.available();
                    } catch (IOException e) {
                        return 0;
                    }
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    BufferedSource source = null;
                    try {
                        source = Okio.buffer(Okio.source(inputStream));
                        sink.writeAll(source);
                    } finally {
                        // Closing the buffered source also closes the wrapped input stream, so
                        // this body can be written only once; a second write would find the stream
                        // closed.
                        Util.closeQuietly(source);
                    }
                }
            };
        }
    }

    /**
     * Example: "user1@host" gives the key "user1". An unknown contact is cached as null, so later
     * calls return "user1" without another lookup. JIDs that share the part before '@' share one
     * cache entry.
     */
    public String getContactName(String remoteJID) {
        // A null JID is treated as empty, so the key and the fallback name are both the empty
        // string.
        if(remoteJID == null) remoteJID = "";
        String authorJid = remoteJID.split("@")[0];
        if(!contactCache.containsKey(authorJid)) {
            contactCache.put(authorJid, contactStore.getGroupMemberContact(remoteJID));
        }
        GimContact contactModel = contactCache.get(authorJid);
        return contactModel != null ? contactModel.getName() : authorJid;
    }

    /**
     * Sorts the caller's list in place by ChatClass's natural order, so both the rendered lines
     * and the attachment numbering follow that order.
     */
    public final String buildHtmlBody(List<ChatClass> messages) {
        String htmlString = "";
        // Reset on every call so that attachments are numbered from 1 for this render.
        attachmentPaths = new ArrayList<>();
        String emailId = UserSession.getEmailId();

        Collections.sort(messages);

        for (int i = 0; i < messages.size(); i++)
        {
            ChatClass msgObj = messages.get(i);
            String msgContent = msgObj.getMessage();

            // The text is the "M" field when the raw message is JSON with that key; otherwise the
            // JSONException is logged and the raw text is kept.
            try {
                JSONObject json = new JSONObject(msgObj.getMessage());
                msgContent = json.getString("M");
            } catch (JSONException e) {
                AppLogger.log(e.getMessage(), e);
            }
            if(msgObj.isMedia()) {
                String filePathName[] = msgContent.split("/");
                if(msgObj.getMessageType().startsWith("VCF_")) {

                    MessageWrapper msgWrapper = new MessageWrapper(msgObj.getMessage());
                    attachmentPaths.add(msgWrapper.getMessage());
                    // The placeholder number is the list size after the add, so the third
                    // attachment of any kind becomes number 3, matching ATTACHMENT3 in
                    // writeMailFile.
                    msgContent= "[[vCard " + attachmentPaths.size() + "]]";
                }
                else if(msgObj.getMessageType().startsWith("GIMOJI_")) {

                    MessageWrapper msgWrapper = new MessageWrapper(msgObj.getMessage());
                    attachmentPaths.add(msgWrapper.getMessage());
                    msgContent= "[[GIMOJI " + attachmentPaths.size() + "]]";
                }
                else {
                    attachmentPaths.add(msgObj.getAttachmentPath());
                    msgContent= "[[ATTACHMENT " + attachmentPaths.size() + "]]";
                }
            }

            String utMarkup = "";
            // Sent messages whose ack flags contain E get an unescaped [UD] marker beside the
            // time.
            if (msgObj.isSent() && msgObj.getSent_ackYN().contains("E"))
                utMarkup = "<span> " + "[UD]" + " </span>";


            String authorName = "";
            // Dots become middle dots before the test, so this matches local parts containing
            // lbot-nic.in. For those messages the author name and designation are read from the
            // message wrapper instead of the contact store.
            if(msgObj.getAuthorJid().split("@")[0].replace(".","·").contains("lbot-nic\u00b7in")) {
                MessageWrapper msgWrapper = new MessageWrapper(msgObj.getMessage());
                authorName = msgWrapper.getListAuthor() + " ," + msgWrapper.getListAuthorDesignation();
            }
            else authorName = getContactName(msgObj.getAuthorJid());
            // Author, time and text are HTML-escaped; only the fixed [UD] span is inserted raw.
            // Each line after the first is preceded by <br/>.
            htmlString += (i > 0 ? "<br/>" : "") + TextUtils.htmlEncode(String.valueOf(authorName))
                    + "(" + TextUtils.htmlEncode(String.valueOf(messages.get(i).getDateTimeFormatted())) + utMarkup + "):"
                    + TextUtils.htmlEncode(String.valueOf(msgContent));
        }

        String htmlBody = "<span>Email Sent via Sandes by " + TextUtils.htmlEncode(String.valueOf(emailId)) + "</span>"
                        + "<h3>Sandes Messages</h3>"
                        + "<hr style='height: 12px; border: 0; box-shadow: inset 0 12px 12px -12px rgba(0, 0, 0, 0.5);'/>"
                        + htmlString;

        // Wraps the body in a fixed XHTML page inside a bordered, full-width table.
        String imageHTML = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">" +
                " <head>" +
                "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" +
                "  <title>GIM</title>" +
                "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>" +
                "</head>" +
                "<body>" +
                " <table border=\"1\" bordercolor=\"#03A9F4\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">" +
                "<td bgcolor=\"#ffffff\" style=\"padding: 0px 0px 0px 0px;\">" +
                " <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">" +
                "  <tr>" +
                "   <td bgcolor=\"#ffffff\" style=\"padding: 40px 30px 40px 30px;\">" +
                "    " + htmlBody +
                "   </td>" +
                "  </tr>" +
                "  </table>" +
                "</td>" +
                " </table>" +
                "</body>" +
                "</html>";
        return imageHTML;
    }

    /**
     * The HTML must be built first because buildHtmlBody fills attachmentPaths, which the loop
     * below reads. The output goes to _mail.txt in the cache directory, and the method returns an
     * empty string. MessagingException from building the message propagates to sendEmail.
     */
    public final String writeMailFile(String subject, List<ChatClass> messages) throws MessagingException {

        String emailAddress = UserSession.getEmailId();

        Properties props = new Properties();
        // Empty properties are enough here because the message is only serialised to a file and is
        // never sent through this session.
        Session session = Session.getInstance(props, null);
        MimeMessage message = new MimeMessage(session);
        message.setSubject(subject);

        MimeBodyPart textPart = new MimeBodyPart();
        String htmlContent = buildHtmlBody(messages);
        textPart.setContent(htmlContent, "text/html");

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(textPart);

        int m = 0;
        for (int j = 0; j < attachmentPaths.size(); j++) {
            MimeBodyPart imagePart = new MimeBodyPart();
            String fileName = attachmentPaths.get(j);
            // m advances before the skip check below, so skipped entries still use up a number and
            // later names stay aligned with the HTML placeholders. For example, entries "a.jpg",
            // "x.webp" and "b.png" give ATTACHMENT1.jpg and ATTACHMENT3.png.
            String newFileName = "ATTACHMENT" + (++m);
            if(fileName.contains(".")) {
                String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
                newFileName += "." + fileType;
            }

            // vCard entries carry base64 content instead of a file path
            if(fileName.endsWith(".vcf")) {
                // The .vcf suffix is removed and the rest is decoded as base64 into a text/plain
                // attachment.
                byte[] decodedBytes = Base64.decode(fileName.replaceAll(".vcf", ""), Base64.NO_WRAP);
                DataSource source = new ByteArrayDataSource(decodedBytes, "text/plain");
                imagePart.setDataHandler(new DataHandler(source));
            }
            else {
                // Empty paths and .webp files are left out of the message, but their placeholder
                // stays in the HTML.
                if(fileName.isEmpty() || fileName.endsWith(".webp"))
                    continue;

                FileDataSource fds = new FileDataSource(fileName);
                imagePart.setDataHandler(new DataHandler(fds));
            }

            imagePart.setFileName(newFileName);
            multipart.addBodyPart(imagePart);
        }

        message.setContent(multipart);

        File mailFile = new File(context.getCacheDir(), "_mail.txt");
        // Any earlier export is removed, so a failed write cannot leave old content behind for
        // sendEmail to upload.
        if(mailFile.exists()) mailFile.delete();


        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(mailFile);
            message.removeHeader("Message-ID");
            message.writeTo(fout);
            fout.close();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            // Deleting on failure makes sendEmail report that the mail content could not be
            // created.
            mailFile.delete();
        } finally {
            if (fout != null) FileInfoBuilder.closeQuietly(fout);
        }
        return "";
    }

    public interface MailEventListener {
        void onAddressAdded(String emailAddress);
        void onAddressRemoved(String emailAddress);
    }

}
