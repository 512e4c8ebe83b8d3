/*
 * Runs the MIDlet lifecycle: startApp fixes the UI labels for the phone's locale, settles a
 * persistent device id, sets up the interpreter and builtins, and then either builds the CookieJar
 * on first launch or reactivates it and resumes video on later calls. The device id is read from
 * the record store that setRecordStoreName selects. On first run it comes from an IMEI-style
 * system property or, failing that, a random value, and it is saved back so later launches reuse
 * it. pauseApp and destroyApp release the shared VideoPlayer.player, and destroyApp also stops
 * CookieJar and persists cookies. State is shared through public static fields here and in
 * CookieJar and VideoPlayer, and deviceId and the labels stay null until startApp runs.
 */
package com.brivonix.morpheus;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.TimingRandom;
import unnamed.Builtins;
import unnamed.MobileUtils;
import unnamed.VideoPlayer;
import unnamed.CookieJar;
import unnamed.Interpreter;

public class MorpheusMidlet extends MIDlet {

    /**
     * Null until the first startApp. startApp uses this to tell a first launch, which creates the
     * CookieJar, from a resume after pauseApp.
     */
    private javax.microedition.lcdui.Display display;            //手机显示屏
    /**
     * Set by startApp from the record store, a device property or a generated value.
     */
    public static String deviceId = null;
    /**
     * This and the three text fields below are filled by initLocalizedStrings, which startApp
     * calls first on every launch and resume.
     */
    public static String exitLabel = null;
    public static String backLabel = null;
    public static String errorLabel = null;
    public static String networkErrorMessage = null;
    /**
     * Candidate system property names, which startApp tries from the last entry back to the first.
     */
    private String[] imeiPropertyNames = new String[]{
            "phone.imei", "com.nokia.IMEI", "com.sonyericsson.imei",
            "IMEI", "com.motorola.IMEI", "com.samsung.imei", "com.siemens.imei"
    };

    /**
     * Called on first launch and again after each resume from pauseApp. Everything before the
     * display check runs both times, so on a resume the locale strings are recomputed, the stored
     * device id is reloaded, and Interpreter and Builtins.init run again.
     */
    public void startApp() {

        MorpheusMidlet.initLocalizedStrings();

        // Captured before any storage access and used only as part of a freshly generated device
        // id.
        long currentTime = System.currentTimeMillis();

        // Must come before loadRecord and saveRecord below, which work on whichever store this
        // names.
        MobileUtils.setRecordStoreName("$icc_internal$");

        // An id stored by an earlier run skips the whole lookup, which keeps the id stable across
        // launches.
        deviceId = (String)MobileUtils.loadRecord("deviceGUID");

        if(deviceId == null) {

            // Walks the list from the end, so "com.siemens.imei" is tried first and "phone.imei"
            // last, and the first non-blank value stops the loop. If every property is absent or
            // blank, an id is generated below instead.
            for(int i = imeiPropertyNames.length; --i >= 0;) {

                deviceId = System.getProperty(imeiPropertyNames[i]);
                if(deviceId != null && !deviceId.trim().equals("")) {

                    break;
                }
            }

            // Checked again because the loop can end with the last property's null or blank value
            // still in deviceId.
            if(deviceId == null || deviceId.trim().equals("")) {

                Random rand = new Random();
                byte[] bytes = (new TimingRandom()).randomBytes(8, false);
                long seed = 0;

                // Packs the eight bytes big-endian into the seed: byte i lands at bits (7-i)*8,
                // and & 0xFF stops sign extension, so a byte of -1 adds 0xFF rather than all ones.
                // For example, bytes[0]=0x01 with the rest 0 gives seed 0x0100000000000000. The
                // shifted ranges never overlap, so += acts as a bitwise OR.
                for(int i = 0; i < 8; i++) {

                    seed += (((long)bytes[i]) & 0xFF) << ((7 - i) * 8);
                }
                rand.setSeed(seed);

                // Example: with an httype attribute of T, a time of 1000 and nextLong returning
                // -5, the id is T1000|-5. Without that attribute, getAppProperty gives null, which
                // string concatenation writes as the text null.
                deviceId = this.getAppProperty("httype") + currentTime + "|" + rand.nextLong();
            }

            // Saved only when newly derived, so an id that is already stored is never rewritten.
            MobileUtils.saveRecord("deviceGUID", deviceId);
        }

        // Runs on every startApp, resumes included, and always ahead of Builtins.init.
        new Interpreter(null);

        Builtins.init();

        if (display == null) {

            // Storing the display marks every later startApp call as a resume.
            display = javax.microedition.lcdui.Display.getDisplay(this);
            // Receives both this MIDlet and the display. The resume branch reaches the jar through
            // CookieJar.instance rather than through a field here.
            new CookieJar(this, display);
        } else {
            // Resume path: reactivates the existing CookieJar and sets its state to 1 before any
            // video restart.
            CookieJar.instance.setActive(true);
            CookieJar.setState((byte) 1);
            if (VideoPlayer.player != null) {
                // After pauseApp's deallocate, Player.start makes the player acquire its resources
                // again. A failure is ignored so that the splash is still shown.
                try {
                    VideoPlayer.player.start();
                } catch (Exception e) {
                }
                // The splash is reshown only when a player exists, matching pauseApp, which hides
                // it only in that case.
                if (VideoPlayer.splashScreen != null) {
                    VideoPlayer.splashScreen.setVisible(true);
                }
            }
        }
    }

    /**
     * Hides the splash, then stop and deallocate release the player's resources while paused, and
     * startApp's resume branch restarts it. If stop throws, deallocate is skipped. Every exception
     * is swallowed, so pausing never fails.
     */
    public void pauseApp() {
        if (VideoPlayer.player != null) {
            try {
                if (VideoPlayer.splashScreen != null) {
                    VideoPlayer.splashScreen.setVisible(false);
                }
                VideoPlayer.player.stop();
                VideoPlayer.player.deallocate();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops CookieJar, persists cookies, then frees the player. The unconditional flag is not
     * read, so this never refuses destruction.
     */
    public void destroyApp(boolean unconditional) {

        try {

            CookieJar.running = false;

            // Saved before the player check, so cookies persist even when no player exists. If
            // this throws, the outer catch prints the trace and the player is not deallocated.
            MobileUtils.saveRecord(CookieJar.cookieRecordName, MobileUtils.serializeCookies());

            if (VideoPlayer.player == null) {

                return;
            }
            // Only IllegalStateException is caught here. Other exceptions from deallocate reach
            // the outer catch.
            try {

                VideoPlayer.player.deallocate();
            } catch (IllegalStateException e) {

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Picks exit, back and error labels and the network error text from the microedition.locale
     * property. Most branches match on the first two letters, and a few region variants match on
     * the whole value. A locale with no branch, such as en-US (EN), gets the English text in the
     * final else.
     */
    public static void initLocalizedStrings() {

        // Uppercasing makes every comparison below case-insensitive. A phone may leave the locale
        // property unset; it then gets the English labels. A value shorter than two characters
        // throws StringIndexOutOfBoundsException at the substring. startApp calls this first, so
        // that exception would abort the launch.
        String fullLocale = System.getProperty("microedition.locale");
        fullLocale = (fullLocale == null) ? "EN" : fullLocale.toUpperCase();
        String locale = fullLocale.substring(0, 2);

        // Logs the uppercased locale to standard output, with no separator after the prefix.
        System.out.println("fullLocale" + fullLocale);

        // Every branch below assigns this, so the value stored at the end is never null.
        String networkError = null;

        exitLabel = "Exit";
        backLabel = "Back";
        errorLabel = "Error";
        networkErrorMessage = "A network error has occurred. Please try again later.";

        if ("BG".equals(locale)) {

            exitLabel = "\u0418\u0437\u0445\u043E\u0434";
            backLabel = "\u041D\u0430\u0437\u0430\u0434";
            errorLabel = "\u0413\u0440\u0435\u0448\u043A\u0430";
            networkError = "\u0418\u0437\u0433\u0440\u0430\u0434\u0435\u043D\u0430 \u0435 \u043C\u0440\u0435\u0436\u0430 \u0435 \u0432\u044A\u0437\u043D\u0438\u043A\u043D\u0430\u043B\u0430 \u0433\u0440\u0435\u0448\u043A\u0430. \u041C\u043E\u043B\u044F \u043E\u043F\u0438\u0442\u0430\u0439\u0442\u0435 \u043E\u0442\u043D\u043E\u0432\u043E \u043F\u043E-\u043A\u044A\u0441\u043D\u043E.";
        } else if ("CS".equals(locale)) {

            exitLabel = "konec";
            backLabel = "Zp\u011Bt";
            errorLabel = "Chyba";
            networkError = "S\u00ED\u0165ov\u00E9 chyb\u011B. Pros\u00EDm, zkuste to znovu pozd\u011Bji.";
        } else if ("DA".equals(locale)) {

            exitLabel = "Forlad";
            backLabel = "Tilbage";
            errorLabel = "Fejl";
            networkError = "Et netv\u00E6rk er opst\u00E5et. Pr\u00F8v igen senere.";
        } else if ("DE".equals(locale)) {

            exitLabel = "Beenden";
            backLabel = "Zur\u00FCck";
            errorLabel = "Fehler";
            networkError = "Ein Netzwerk-Fehler ist aufgetreten. Bitte versuchen Sie es sp\u00E4ter erneut.";
        } else if ("EL".equals(locale)) {

            exitLabel = "\u0388\u03BE\u03BF\u03B4\u03BF\u03C2";
            backLabel = "\u03A0\u0399\u03A3\u03A9";
            errorLabel = "\u03A3\u03C6\u03AC\u03BB\u03BC\u03B1";
            networkError = "\u0388\u03BD\u03B1 \u03BB\u03AC\u03B8\u03BF\u03C2 \u03B4\u03AF\u03BA\u03C4\u03C5\u03BF \u03AD\u03C7\u03B5\u03B9 \u03C3\u03C5\u03BC\u03B2\u03B5\u03AF. \u03A0\u03B1\u03C1\u03B1\u03BA\u03B1\u03BB\u03CE \u03B4\u03BF\u03BA\u03B9\u03BC\u03AC\u03C3\u03C4\u03B5 \u03BE\u03B1\u03BD\u03AC \u03B1\u03C1\u03B3\u03CC\u03C4\u03B5\u03C1\u03B1.";
        } else if ("ES".equals(locale)) {

            exitLabel = "Salir";
            backLabel = "Atr\u00E1s";
            errorLabel = "Error";
            networkError = "Hay un problema de red. Por favor int\u00E9ntelo de nuevo m\u00E1s tarde.";
        } else if ("ET".equals(locale)) {

            exitLabel = "V\u00E4lju";
            backLabel = "Tagasi";
            errorLabel = "Viga";
            networkError = "V\u00F5rgu viga. Proovige hiljem uuesti.";
        } else if ("FI".equals(locale)) {

            exitLabel = "Lopeta";
            backLabel = "Paluu";
            errorLabel = "Virhe";
            networkError = "Verkko virhe. Yrit\u00E4 my\u00F6hemmin uudelleen.";
        } else if ("FL".equals(locale)) {

            exitLabel = "Lopeta";
            backLabel = "Paluu";
            errorLabel = "Virhe";
            networkError = "A network error has occurred. Please try again later.";
        } else if ("FR".equals(locale)) {

            exitLabel = "Quitter";
            backLabel = "Pr\u00E9c\u00E9dent";
            errorLabel = "Erreur";
            networkError = "Une erreur r\u00E9seau est survenue. Veuillez r\u00E9essayer ult\u00E9rieurement.";
        } else if ("HI".equals(locale)) {

            exitLabel = "\u092C\u093E\u0939\u0930 \u0928\u093F\u0915\u0932\u0947\u0902";
            backLabel = "\u092A\u0940\u091B\u0947";
            errorLabel = "\u0924\u094D\u0930\u0941\u091F\u093F";
            networkError = "\u090F\u0915 \u0928\u0947\u091F\u0935\u0930\u094D\u0915 \u0924\u094D\u0930\u0941\u091F\u093F \u0939\u094B \u0917\u0908 \u0939\u0948. \u0915\u0943\u092A\u092F\u093E \u092C\u093E\u0926 \u092E\u0947\u0902 \u092A\u0941\u0928: \u092A\u094D\u0930\u092F\u093E\u0938 \u0915\u0930\u0947\u0902.";
        } else if ("HR".equals(locale)) {

            exitLabel = "Izlaz";
            backLabel = "Natrag";
            errorLabel = "Pogre\u0161ka";
            networkError = "Mre\u017Ea se pogre\u0161ka. Molimo Vas poku\u0161ajte ponovno kasnije.";
        } else if ("HU".equals(locale)) {

            exitLabel = "Kil\u00e9p\u00e9s";
            backLabel = "Vissza";
            errorLabel = "Hiba";
            networkError = "A h\u00e1l\u00f3zati hiba t\u00f6rt\u00e9nt. Pr\u00f3b\u00e1lja meg k\u00e9s\u0151bb.";
        } else if ("IN".equals(locale)) {

            exitLabel = "Keluar";
            backLabel = "Kembali";
            errorLabel = "Kesalahan";
            networkError = "Sebuah kesalahan jaringan telah terjadi. Silakan coba lagi nanti.";
        } else if ("IT".equals(locale)) {

            exitLabel = "Esci";
            backLabel = "Indietro";
            errorLabel = "Errore";
            networkError = "Si e\u2019 verificato un errore di rete. Si prega di riprovare pi\u00F9 tardi. ";
        } else if ("KK".equals(locale)) {

            exitLabel = "\u0428\u044B\u0493\u0443";
            backLabel = "\u041A\u0435\u0440\u0456 \u049B\u0430\u0439\u0442\u0443";
            errorLabel = "\u049A\u0430\u0442\u0435";
            networkError = "A network error has occurred. Please try again later.";
        } else if ("LT".equals(locale)) {

            exitLabel = "I\u0161eiti";
            backLabel = "Atgal";
            errorLabel = "Klaida";
            networkError = "\u012Evyko tinklo klaida. Pra\u0161ome pabandyti v\u0117liau.";
        } else if ("LV".equals(locale)) {

            exitLabel = "Iziet";
            backLabel = "Atpaka\u013C";
            errorLabel = "K\u013C\u016Bda";
            networkError = "T\u012Bkla k\u013C\u016Bda. L\u016Bdzu, m\u0113\u0123iniet v\u0113lreiz v\u0113l\u0101k.";
        } else if ("MK".equals(locale)) {

            exitLabel = "\u0418\u0437\u043B\u0435\u0437";
            backLabel = "\u041D\u0430\u0437\u0430\u0434";
            errorLabel = "\u0413\u0440\u0435\u0448\u043A\u0430";
            networkError = "\u041C\u0440\u0435\u0436\u0430 \u0433\u0440\u0435\u0448\u043A\u0430. \u0412\u0435 \u043C\u043E\u043B\u0438\u043C\u0435 \u043E\u0431\u0438\u0434\u0435\u0442\u0435 \u0441\u0435 \u043F\u043E\u0432\u0442\u043E\u0440\u043D\u043E \u043F\u043E\u0434\u043E\u0446\u043D\u0430.";
        } else if ("MS".equals(locale)) {

            exitLabel = "Keluar";
            backLabel = "Kembali";
            errorLabel = "Ralat";
            networkError = "Sebuah kesalahan rangkaian telah berlaku. Sila coba lagi nanti.";
        } else if ("NL".equals(locale)) {

            exitLabel = "Afsluiten";
            backLabel = "Vorige";
            errorLabel = "Fout";
            networkError = "Een netwerk fout opgetreden. Probeer het later opnieuw.";
        } else if ("NO".equals(locale)) {

            exitLabel = "Avslutt";
            backLabel = "Tilbake";
            errorLabel = "Feil";
            networkError = "En nettverksfeil har oppst\u00E5tt. Vennligst pr\u00F8v igjen senere.";
        } else if ("PL".equals(locale)) {

            exitLabel = "Wyjd\u017A";
            backLabel = "Wstecz";
            errorLabel = "B\u0142\u0105d";
            networkError = "Nast\u0105pi\u0142 b\u0142\u0105d sieci. Spr\u00F3buj ponownie p\u00F3\u017Aniej.";
        } else if ("PT_BR".equals(fullLocale) || "PT-BR".equals(fullLocale)) {

            exitLabel = "Sair";
            backLabel = "Voltar";
            errorLabel = "Erro";
            networkError = "Um erro de rede ocorreu. Por favor, tente novamente mais tarde.";
        } else if ("PT".equals(locale)) {

            exitLabel = "Sair";
            backLabel = "Voltar";
            errorLabel = "Erro";
            networkError = "Um erro de rede ocorreu. Por favor, tente novamente mais tarde.";
        } else if ("RO".equals(locale)) {

            exitLabel = "Ie\u015Fire";
            backLabel = "\u00CEnapoi";
            errorLabel = "Eroare";
            networkError = "O eroare de re\u0163ea a avut loc. V\u0103 rug\u0103m s\u0103 \u00EEncerca\u0163i din nou mai t\u00E2rziu.";
        } else if ("RU".equals(locale)) {

            exitLabel = "\u0412\u044B\u0445\u043E\u0434";
            backLabel = "\u041D\u0430\u0437\u0430\u0434";
            errorLabel = "\u041E\u0448\u0438\u0431\u043A\u0430";
            networkError = "\u0421\u0435\u0442\u044C \u043E\u0448\u0438\u0431\u043A\u0430. \u041F\u043E\u0436\u0430\u043B\u0443\u0439\u0441\u0442\u0430, \u043F\u043E\u0432\u0442\u043E\u0440\u0438\u0442\u0435 \u043F\u043E\u043F\u044B\u0442\u043A\u0443 \u043F\u043E\u0437\u0436\u0435.";
        } else if ("SK".equals(locale)) {

            exitLabel = "od\u00EDs\u0165";
            backLabel = "Sp\u00E4\u0165";
            errorLabel = "Chyba";
            networkError = "Sie\u0165ov\u00e9 chybe. Pros\u00edm, sk\u00faste to znova nesk\u00f4r.";
        } else if ("SL".equals(locale)) {

            exitLabel = "Izhod";
            backLabel = "Nazaj";
            errorLabel = "Napaka";
            networkError = "Omre\u017eje je pri\u0161lo do napake. Poskusite znova pozneje.";
        } else if ("SR".equals(locale)) {

            exitLabel = "Izlaz";
            backLabel = "Nazad";
            errorLabel = "Gre\u0161ka";
            networkError = "\u041C\u0440\u0435\u0436\u0430 \u0414\u043E\u0448\u043B\u043E \u0458\u0435 \u0434\u043E \u0433\u0440\u0435\u0448\u043A\u0435. \u041F\u043E\u043A\u0443\u0448\u0430\u0458\u0442\u0435 \u043F\u043E\u043D\u043E\u0432\u043E \u043A\u0430\u0441\u043D\u0438\u0458\u0435.";
        } else if ("SV".equals(locale)) {

            exitLabel = "Avsluta";
            backLabel = "Tillbaka";
            errorLabel = "Felmeddelande";
            networkError = "Ett n\u00E4tverksfel har uppst\u00E5tt. F\u00F6rs\u00F6k igen senare.";
        } else if ("TH".equals(locale)) {

            exitLabel = "\u0e2d\u0e2d\u0e01";
            backLabel = "\u0e22\u0e49\u0e2d\u0e19\u0e01\u0e25\u0e31\u0e1a";
            errorLabel = "\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14";
            networkError = "\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e02\u0e2d\u0e07\u0e40\u0e04\u0e23\u0e37\u0e2d\u0e02\u0e48\u0e32\u0e22\u0e40\u0e01\u0e34\u0e14\u0e02\u0e36\u0e49\u0e19. \u0e42\u0e1b\u0e23\u0e14\u0e25\u0e2d\u0e07\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07\u0e43\u0e19\u0e20\u0e32\u0e22\u0e2b\u0e25\u0e31\u0e07.";
        } else if ("TR".equals(locale)) {

            exitLabel = "\u00c7\u0131k\u0131\u015F";
            backLabel = "Geri";
            errorLabel = "Hata";
            networkError = "Bir a\u011F hatas\u0131 olu\u015Ftu. L\u00fctfen daha sonra tekrar deneyin.";
        } else if ("UK".equals(locale)) {

            exitLabel = "\u0412\u0438\u0439\u0442\u0438";
            backLabel = "\u041D\u0430\u0437\u0430\u0434";
            errorLabel = "\u041F\u043E\u043C\u0438\u043B\u043A\u0430";
            networkError = "\u041C\u0435\u0440\u0435\u0436\u0430 \u043F\u043E\u043C\u0438\u043B\u043A\u0430. \u0411\u0443\u0434\u044C \u043B\u0430\u0441\u043A\u0430, \u0441\u043F\u0440\u043E\u0431\u0443\u0439\u0442\u0435 \u043F\u0456\u0437\u043D\u0456\u0448\u0435.";
        } else if ("VI".equals(locale)) {

            exitLabel = "Tho\u00E1t";
            backLabel = "Quay l\u1EA1i";
            errorLabel = "L\u1ED7i";
            networkError = "M\u1ED9t l\u1ED7i m\u1EA1ng \u0111\u00E3 x\u1EA3y ra. Xin vui l\u00F2ng th\u1EED l\u1EA1i sau.";
        } else if ("KO".equals(locale)) {
            //韩文
            exitLabel = "\uC885\uB8CC";
            backLabel = "\uB4A4\uB85C";
            errorLabel = "\uC624\uB958";
            networkError = "\uB124\uD2B8\uC6CC\uD06C \uC624\uB958\uAC00 \uBC1C\uC0DD\uD588\uC2B5\uB2C8\uB2E4. \uB098\uC911\uC5D0 \uB2E4\uC2DC \uC2DC\uB3C4\uD558\uC2ED\uC2DC\uC624.";
        } else if ("ZH_CN".equals(fullLocale) || "ZH-CN".equals(fullLocale)) {
            //简体中文
            exitLabel = "\u9000\u51FA";
            backLabel = "\u8FD4\u56DE";
            errorLabel = "\u9519\u8BEF";
            networkError = "\u7F51\u7EDC\u53D1\u751F\u9519\u8BEF\u3002\u8BF7\u7A0D\u540E\u518D\u8BD5\u3002";
        } else if ("ZH_HK".equals(fullLocale) || "ZH-HK".equals(fullLocale)) {
            //Hong Kong SAR 中國
            exitLabel = "\u7D50\u675F";
            backLabel = "\u8FD4\u56DE";
            errorLabel = "\u932F\u8AA4";
            networkError = "\u7DB2\u7D61\u767C\u751F\u932F\u8AA4\u3002\u8ACB\u7A0D\u5F8C\u518D\u8A66\u3002";
        } else if ("ZH_TW".equals(fullLocale) || "ZH-TW".equals(fullLocale)) {
            //台灣
            exitLabel = "\u7D50\u675F";
            backLabel = "\u8FD4\u56DE";
            errorLabel = "\u932F\u8AA4";
            networkError = "\u7DB2\u7D61\u767C\u751F\u932F\u8AA4\u3002\u8ACB\u7A0D\u5F8C\u518D\u8A66\u3002";
        } else {

            exitLabel = "Exit";
            backLabel = "Back";
            errorLabel = "Error";
            networkError = "A network error has occurred. Please try again later.";
        }

        // Copies the chosen message into the public field, replacing the English default set
        // earlier.
        MorpheusMidlet.networkErrorMessage = networkError;
    }
}
