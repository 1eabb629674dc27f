package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

/**
 * Each field is framed as an int length, then an int id, then its data. The length counts from the
 * length int, so it covers both header ints.
 */
class b_2 extends a {
    private final SparseIntArray d;
    private int i;
    private int k;
    private int j;
    private final Parcel e;
    private final int f;
    private final int g;
    private final String h;

    b_2(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new b.a.a<String, Method>(), new b.a.a<String, Method>(), new b.a.a<String, Class>());
    }

    private b_2(Parcel parcel, int wholeMask, int wholeSize, String prefix, b.a.a<String, Method> readCache, b.a.a<String, Method> writeCache, b.a.a<String, Class> classCache) {
        super(readCache, writeCache, classCache);
        this.d = new SparseIntArray();
        this.i = -1;
        this.k = -1;
        this.j = 0;
        this.e = parcel;
        this.f = wholeMask;
        this.g = wholeSize;
        this.j = this.f;
        this.h = prefix;
    }

    @Override
    public void a() {
        // Back-patches the open field's length. For example, a field opened at 100 with the
        // position now at 112 gets 12. Until this runs the frame holds 0, and a 0 length leaves
        // the scan below stuck on that frame.
        if (this.i >= 0) {
            int i = this.i;
            int offset = this.d.get(i);
            int pos = this.e.dataPosition();
            this.e.setDataPosition(offset);
            this.e.writeInt(pos - offset);
            this.e.setDataPosition(pos);
        }
    }

    @Override
    protected a b() {
        // The child reads up to the next frame's start, or to the end when no frame has been read
        // yet.
        return new b_2(e, e.dataPosition(), j == f ? g : j, h + "  ", a, b, c);
    }

    @Override
    public boolean d() {
        return e.readInt() != 0;
    }

    @Override
    public boolean a(int fieldId) {
        while (j < g) {
            if (k == fieldId) {
                return true;
            }
            // Ids compare as decimal strings, so "10" sorts before "9". The scan stops at the
            // first id that sorts after the requested one.
            if (String.valueOf(k).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            e.setDataPosition(j);
            int header = e.readInt();
            k = e.readInt();
            j += header;
        }
        return k == fieldId;
    }

    @Override
    public int g() {
        return e.readInt();
    }

    @Override
    public String i() {
        return e.readString();
    }

    @Override
    public <T extends Parcelable> T h() {
        return e.readParcelable(b_2.class.getClassLoader());
    }

    @Override
    public void a(boolean val) {
        e.writeInt(val ? 1 : 0);
    }

    @Override
    public void a(byte[] b) {
        if (b != null) {
            e.writeInt(b.length);
            e.writeByteArray(b);
        } else {
            e.writeInt(-1);
        }
    }

    @Override
    protected void a(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, e, 0);
    }

    @Override
    public void b(int fieldId) {
        a();
        this.i = fieldId;
        this.d.put(this.i, e.dataPosition());
        c(0);
        c(this.i);
    }

    @Override
    public void c(int val) {
        e.writeInt(val);
    }

    @Override
    public void a(Parcelable p) {
        e.writeParcelable(p, 0);
    }

    @Override
    public void a(String s) {
        e.writeString(s);
    }

    @Override
    public byte[] e() {
        int len = e.readInt();
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        e.readByteArray(bytes);
        return bytes;
    }

    @Override
    protected CharSequence f() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
    }
}
