/*
 * Keeps an ordered list of cheat codes for the current ROM, stores them as XML and sends the
 * enabled ones to EmuEngine. init finds the file from the current ROM and type, loads it and can
 * apply it at once. add checks each line of a code through EmuEngine, uppercases it and stops at
 * MAX_CHEATCODE entries; loadFile goes through add too. Changes reach the engine only through
 * apply, which clears the engine's cheats and re-adds each non-blank line of each enabled entry,
 * and reach disk only through saveFile.
 */
package com.dormevex.emulation;

import android.content.Context;
import android.util.Xml;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.FileNameMan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class EmuCheat {
    private static final String     TAG_CHEATS              = "cheats";
    private static final String     TAG_ITEM                = "item";
    private static final String     ATTRIBUTE_NAME          = "name";
    private static final String     ATTRIBUTE_DISABLED      = "disabled";
    private static final String     ATTRIBUTE_CODE          = "code";
    private static final String     XML_ENCODE_UTF8         = "UTF-8";

    public static final int         MAX_CHEATCODE           = 256;

    private Context                 mContext                = null;
    private FileEx                  mFile                   = null;
    /**
     * List order is file order and the order apply sends codes to the engine.
     */
    private List<CheatCode>         mCheatCodeList          = new ArrayList<>();

    public class CheatCode {
        public String               name                    = null;
        public String               code                    = null;
        public boolean              enabled                 = true;

        @Override
        public String toString() {
            // With no name only the code shows; with a name the result is name, newline, code.
            if (code == null)
                return "";
            if (name == null)
                return code;

            return name + "\n" + code;
        }
    }

    public void init(Context context, boolean apply) {
        mContext = context;

        mFile = FileNameMan.getCheatFilePath(context, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
        loadFile();
        if (apply)
            apply();
    }

    public void uninit(boolean apply) {
        // The list is dropped without saving; with apply true the engine's cheats are cleared too.
        clear(apply);
        mFile = null;
    }

    public boolean add(String name, String code, boolean enabled) {
        if (code == null)
            return false;

        // Validation runs before the capacity check, so an invalid code is rejected even when the
        // list is full.
        if (!isValidCheatCode(code))
            return false;

        if (mCheatCodeList.size() >= MAX_CHEATCODE)
            return false;

        CheatCode item = new CheatCode();
        if (name != null)
            item.name = name;
        // Stored in upper case; name stays null when none is given.
        item.code = code.toUpperCase();
        item.enabled = enabled;

        mCheatCodeList.add(item);
        return true;
    }

    public void clear(boolean apply) {
        mCheatCodeList.clear();

        if (apply)
            apply();
    }

    public int getCount() {
        return mCheatCodeList.size();
    }

    public CheatCode getCheatCode(int index) {
        // Only the upper bound is checked, so callers must pass an index from 0 to getCount()-1.
        if (index >= mCheatCodeList.size())
            return null;

        return mCheatCodeList.get(index);
    }

    public void remove(int index) {
        if (index >= mCheatCodeList.size())
            return;

        mCheatCodeList.remove(index);
    }

    public void saveFile() {
        if (mFile == null)
            return;

        BufferedOutputStream out = null;

        try {
            // 치트코드가 없다면, 삭제
            if (mCheatCodeList.isEmpty()) {
                mFile.delete();
                return;
            }

            out = new BufferedOutputStream(mFile.openOutputStream());

            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, XML_ENCODE_UTF8);

            serializer.startDocument(null, null);
            serializer.startTag(null, TAG_CHEATS);

            for (int i = 0; i < mCheatCodeList.size(); ++i) {
                CheatCode item = mCheatCodeList.get(i);

                serializer.startTag(null, TAG_ITEM);

                // The disabled attribute is written only for disabled entries; loadFile treats a
                // missing one as enabled.
                if (!item.enabled)
                    serializer.attribute(null, ATTRIBUTE_DISABLED, "true");

                serializer.attribute(null, ATTRIBUTE_CODE, item.code);

                // Null and empty names are both left out, so either comes back as a null name
                // after loading.
                if (item.name != null && item.name.length() != 0)
                    serializer.attribute(null, ATTRIBUTE_NAME, item.name);

                serializer.endTag(null, TAG_ITEM);
            }

            serializer.endTag(null, TAG_CHEATS);
            serializer.endDocument();
        } catch (Exception e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loaded entries are appended; the list is not cleared first, so loading twice duplicates
     * them.
     */
    public void loadFile() {
        if (mFile == null)
            return;

        BufferedInputStream in = null;
        try {
            if (!mFile.exists())
                return;

            in = new BufferedInputStream(mFile.openInputStream());
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, XML_ENCODE_UTF8);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG : {
                        String name = parser.getName();
                        // Only item tags become entries; the cheats root and any other tags are
                        // skipped.
                        if (name.equals(TAG_ITEM)) {
                            String code = parser.getAttributeValue(null, ATTRIBUTE_CODE);
                            String title = parser.getAttributeValue(null, ATTRIBUTE_NAME);
                            String value = parser.getAttributeValue(null, ATTRIBUTE_DISABLED);
                            boolean enabled = true;
                            // Any value other than exactly "true" leaves the entry enabled.
                            if (value != null)
                                enabled = !value.equals("true");

                            // Entries with no code, an invalid code or past the 256 limit are
                            // dropped without notice.
                            add(title, code, enabled);
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }
    }

    public void apply() {
        // Clearing first ensures removed or disabled entries stop being active.
        EmuEngine.clearCheatCode();

        for (int i = 0; i < mCheatCodeList.size(); ++i) {
            CheatCode item = mCheatCodeList.get(i);

            if (!item.enabled)
                continue;

            addCheatCode(item.code);
        }
    }

    public void addCheatCode(String code) {
        // Example: "A\r\n\nB" yields "A", "" and "B", so the engine gets A and B and the blank
        // line is skipped.
        for (int i = 0; ; ++i) {
            String line = getStringLine(code, i);
            if (line == null)
                break;
            if (line.length() == 0)
                continue;

            EmuEngine.addCheatCode(line);
        }
    }

    public static boolean isValidCheatCode(String code) {
        // A code with only blank lines sends nothing to EmuEngine's check and counts as valid.
        for (int i = 0; ; ++i) {
            String line = getStringLine(code, i);
            if (line == null)
                break;
            if (line.length() == 0)
                continue;

            if (!EmuEngine.isValidCheatCode(line))
                return false;
        }

        return true;
    }

    public static String getStringLine(final String source, int lineNo) {
        int no = 0;
        String text = source;
        while (text != null) {
            int pos = text.indexOf("\n");
            if (no == lineNo)
                return ((pos != -1)?(text.substring(0, pos)):(text)).replace("\r", "");

            if (pos == -1)
                return null;
            text = text.substring(pos + 1);
            no++;
        }
        return null;
    }
}
