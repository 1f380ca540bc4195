/*
 * Wraps a stored string for a TextView so that each link Linkify finds is replaced by a PopupSpan,
 * whether it comes from the view's own auto-link mask, an extra mask or the phone pattern. setText
 * must be called before an apply method, since each apply reads the stored text. Tapping a
 * PopupSpan shows the target with an open item and a copy item. Opening a web link first asks the
 * optional LoginSession whether the network is up.
 */
package popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import app.form.LoginSession;
import jp.ne.lanretix.ks.android.R;

/**
 * 文字列を TextView に設定し、文字列内のリンク（Web・メール・電話番号・住所）を
 * タップしたときにポップアップ（開く／コピー）を表示する。
 * 使い方は「setText で文字列を設定 → apply… で TextView に付ける」の 2 段階。
 * 呼び出し側が TextView に設定した自動リンクのマスク（Linkify.WEB_URLS など）が生かされる。
 * LoginSession を渡した場合、Web リンクを開く前に通信状態を確認する。
 *
 * 呼び出しの対応: 文字列の設定は setText。Web・メール（呼び出し側がマスクを設定）と通常の文字列は
 * applyTo、リンクなしは applyPlainLink、電話番号は applyPhoneLink、マスクなしのメールアドレスは
 * applyMailLink、住所（地図）は applyMapLink。
 */
public class PopupHelper {

    // 電話番号とみなす並び（画面側と同じ: 0 の後に数字・ハイフン・'|' が 1 文字以上）
    private static final Pattern PHONE = Pattern.compile("0[0-9|-]+");

    private final Activity activity;
    /**
     * May be null; web links then open with no network check.
     */
    private final LoginSession session;
    /**
     * Starts as "", so an apply call made before setText shows an empty view.
     */
    private String text = "";

    public PopupHelper(Activity activity) {
        this(activity, null);
    }

    public PopupHelper(Activity activity, LoginSession session) {
        this.activity = activity;
        this.session = session;
    }

    /** 表示する文字列を設定する（null は空文字）。 */
    public void setText(String text) {
        this.text = (text == null) ? "" : text;
    }

    /**
     * 文字列を TextView に設定する。TextView の自動リンクのマスク（呼び出し側が先に設定）に従って
     * Web・メールをリンクにする。マスクがなく、文字列が電話番号だけの場合は電話番号をリンクにする。
     */
    public void applyTo(TextView view) {
        // Phone links come only when the caller set no mask and the trimmed text holds nothing but
        // digits, '|', brackets, '+', spaces and hyphens. So "03-1234-5678" becomes one tel: link,
        // while "Tel 03-1234-5678" stays plain.
        bind(view, 0, view.getAutoLinkMask() == 0 && text.trim().matches("[0-9|()+ -]+"));
    }

    /** 文字列をリンクなしで設定する。 */
    public void applyPlainLink(TextView view) {
        view.setText(text);
    }

    /** 文字列内の電話番号（0 で始まる数字・ハイフンの並び）を電話をかけるリンクにする。 */
    public void applyPhoneLink(TextView view) {
        bind(view, 0, true);
    }

    /** 文字列内のメールアドレスをメール送信のリンクにする。 */
    public void applyMailLink(TextView view) {
        bind(view, Linkify.EMAIL_ADDRESSES, false);
    }

    /** 文字列全体を住所として地図を開くリンクにする。 */
    public void applyMapLink(TextView view) {
        SpannableString sp = new SpannableString(text);
        if (text.trim().length() > 0) {
            // The geo query carries the whole encoded string, and onClick decodes it back for the
            // dialog title. Blank text gets no span.
            sp.setSpan(new PopupSpan("geo:0,0?q=" + Uri.encode(text)), 0, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        show(view, sp);
    }

    /* ---------------------------------------------------------------------------------------
     * 内部処理
     * ------------------------------------------------------------------------------------- */

    /**
     * TextView のマスクと mask でリンクを作り、phone のとき電話番号もリンクにする。
     * リンクはすべてタップでポップアップを出す PopupSpan に置き換える。
     */
    private void bind(TextView view, int mask, boolean phone) {
        // The caller's mask is read here and set to 0 below. A second apply on the same view
        // therefore makes no web or mail links unless the mask is set again.
        int linkMask = view.getAutoLinkMask() | mask;
        SpannableString sp = new SpannableString(text);
        if (linkMask != 0) {
            // With a nonzero mask, Linkify.addLinks removes URLSpans already on the text, so this
            // pass must run before the phone pass.
            Linkify.addLinks(sp, linkMask);
        }
        if (phone) {
            // Each match lacking a scheme gets "tel:" in front, e.g. "tel:03-1234-5678", which is
            // the prefix onClick and open test for.
            Linkify.addLinks(sp, PHONE, "tel:");
        }
        for (URLSpan span : sp.getSpans(0, sp.length(), URLSpan.class)) {
            int start = sp.getSpanStart(span);
            int end = sp.getSpanEnd(span);
            sp.removeSpan(span);
            sp.setSpan(new PopupSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // リンクは作成済みのため、TextView 側で再度リンクを作らせない
        view.setAutoLinkMask(0);
        show(view, sp);
    }

    private void show(TextView view, SpannableString sp) {
        view.setText(sp);
        // Without LinkMovementMethod, taps never reach ClickableSpan.onClick; a method set by an
        // earlier call stays in place when no PopupSpan exists.
        if (sp.getSpans(0, sp.length(), PopupSpan.class).length > 0) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** タップで「開く／コピー」のポップアップを表示するリンク */
    private class PopupSpan extends ClickableSpan {
        private final String url;

        PopupSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            final String label;
            final String target;
            // The title drops the scheme: "tel:03-1234" is titled "03-1234", a mailto: URI loses
            // its seven characters, and a geo URI shows its decoded query.
            if (url.startsWith("tel:")) {
                label = "電話をかける";
                target = url.substring(4);
            } else if (url.startsWith("mailto:")) {
                label = "メールを送信";
                target = url.substring(7);
            } else if (url.startsWith("geo:")) {
                label = "地図で表示";
                target = url.indexOf("?q=") >= 0 ? Uri.decode(url.substring(url.indexOf("?q=") + 3)) : url;
            } else {
                label = "ブラウザで開く";
                target = url;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(target)
                    .setItems(new String[] {label, "コピー"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                open();
                            } else {
                                // Copies the title text, so a copied phone number carries no
                                // "tel:".
                                copy(target);
                            }
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
        }

        private void open() {
            // Covers both http and https; with no network, the session's error dialog is shown and
            // nothing is opened.
            boolean web = url.startsWith("http");
            if (web && session != null && !session.hasNetworkConnection(activity)) {
                session.showDialog(activity, activity.getText(R.string.emsg_0000).toString(),
                        activity.getText(R.string.emsg_1001).toString());
                return;
            }
            // ACTION_DIAL fills in the dialer without placing the call.
            Intent intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
                    Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Reached when no installed app handles the scheme.
                Toast.makeText(activity, "対応するアプリがありません", Toast.LENGTH_SHORT).show();
            }
        }

        private void copy(String value) {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(value, value));
            Toast.makeText(activity, "コピーしました", Toast.LENGTH_SHORT).show();
        }
    }
}
