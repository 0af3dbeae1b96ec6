package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Contact2 implements Storable {
    private boolean cached;
    private String name;
    private String shortName;
    private String id;
    private Vector numbers;
    private String group;
    private String note;
    private String extra;
    private String ident;
    private boolean visible;
    private boolean dirty;
    private int type;
    private int level;
    private Conversation avatar;

    public final void reset3() {
        this.shortName = "";
        this.id = "";
        this.numbers = null;
        this.group = "";
        this.extra = "";
        this.visible = false;
        this.type = 2;
        this.level = 5;
        this.avatar = null;
        this.note = "";
        this.ident = "";
        this.dirty = false;
    }

    public final String getKey() {
        return null;
    }

    public Contact2() {
        this.name = "";
        this.shortName = "";
        this.id = "";
        this.numbers = new Vector();
        this.group = "";
        this.extra = "";
        this.dirty = true;
        this.type = 2;
        this.level = 5;
    }

    public Contact2(String str, String str2, String str3, String str4, String str5, boolean z, int i) {
        this.name = str;
        this.shortName = str2;
        this.id = str3;
        this.numbers = new Vector();
        this.numbers.addElement(str4);
        this.group = str5;
        this.extra = "";
        this.visible = z;
        this.dirty = this.visible;
        this.type = i;
    }

    public final boolean setName(String str) {
        if (str.length() <= 0 || this.name.length() != 0) {
            return false;
        }
        this.name = new String(str);
        return true;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean setShortName(String str) {
        boolean z = false;
        if (str == null || str.equals("")) {
            String str2 = this.name;
            this.shortName = str2;
            int indexOf = str2.indexOf(ProtocolHandler.frameStart);
            if (indexOf != -1) {
                this.shortName = this.shortName.substring(0, indexOf);
            }
        } else {
            this.shortName = str;
            z = true;
        }
        return z;
    }

    public final String getShortName() {
        return this.shortName;
    }

    public final String getTitle() {
        return new StringBuffer().append("Contact").append(VersionInfo.getVersionTag()).toString();
    }

    public final String getGroup() {
        return this.group;
    }

    public final boolean addNumber(String str, int i) {
        boolean z = false;
        if (str.length() > 0) {
            z = true;
            if (!hasNumber(str, i)) {
                this.numbers.addElement(str);
            }
        }
        return z;
    }

    public final Vector getNumbers() {
        return this.numbers;
    }

    public final boolean hasNumber(String str, int i) {
        boolean z = false;
        for (int i2 = 0; i2 < this.numbers.size() && !z; i2++) {
            if (TextUtil.matches((String) this.numbers.elementAt(i2), str, i)) {
                z = true;
            }
        }
        return z;
    }

    public final boolean removeNumber(String str) {
        boolean z = false;
        for (int i = 0; i < this.numbers.size() && !z; i++) {
            if (((String) this.numbers.elementAt(i)).equals(str)) {
                this.numbers.removeElementAt(i);
                z = true;
            }
        }
        return z;
    }

    public final String getId() {
        return this.id;
    }

    public final boolean setType(int i) {
        this.type = i;
        return true;
    }

    public final int getType() {
        return this.type;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean z) {
        this.dirty = this.visible;
        this.visible = z;
    }

    public final Conversation getAvatar() {
        return this.avatar;
    }

    public final boolean setAvatar(Conversation conversation) {
        boolean z = false;
        if (this.avatar == null) {
            z = true;
            this.avatar = conversation;
        }
        return z;
    }

    public final boolean clearAvatar() {
        boolean z = false;
        if (this.avatar != null) {
            z = true;
            this.avatar = null;
        }
        return z;
    }

    public final String getExtra() {
        return this.extra;
    }

    public final void setExtra(String str) {
        this.extra = str;
    }

    public final boolean tryReadFrom(DataInputStream dataInputStream) throws IOException {
        readFrom(dataInputStream);
        return true;
    }

    public final int getPriority() {
        int i = 2;
        if (!this.visible) {
            i = 2 + 3;
        }
        Conversation conversation = this.avatar;
        if (conversation != null) {
            i--;
            if (conversation.getUnreadCount() > 0) {
                i--;
            }
        }
        return i;
    }

    public final void writeTo(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeUTF(this.shortName);
        dataOutputStream.writeUTF(this.id);
        dataOutputStream.writeInt(this.numbers.size());
        for (int i = 0; i < this.numbers.size(); i++) {
            dataOutputStream.writeUTF((String) this.numbers.elementAt(i));
        }
        dataOutputStream.writeUTF(this.group);
        dataOutputStream.writeUTF(this.extra);
        dataOutputStream.writeBoolean(this.visible);
        dataOutputStream.writeInt(this.type);
        dataOutputStream.writeInt(this.level);
    }

    public final void readFrom(DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.shortName = dataInputStream.readUTF();
        this.id = dataInputStream.readUTF();
        int readInt = dataInputStream.readInt();
        for (int i = 0; i < readInt; i++) {
            this.numbers.addElement(dataInputStream.readUTF());
        }
        this.group = dataInputStream.readUTF();
        this.extra = dataInputStream.readUTF();
        this.visible = dataInputStream.readBoolean();
        this.type = dataInputStream.readInt();
        this.level = dataInputStream.readInt();
    }

    public final void reset() {
    }

    public final boolean takeDirty() {
        boolean z = this.dirty;
        this.dirty = this.visible;
        return z;
    }

    public final boolean isCached() {
        return this.cached;
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setLevel(int i) {
        this.level = i;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setNote(String str) {
        this.note = str;
    }

    public final String getIdent() {
        return this.ident;
    }

    public final void setIdent(String str) {
        this.ident = str;
    }

    public final void markCached(boolean z) {
        this.cached = true;
    }
}
