// Stand-in for the accessor interface Realm generates for ScanResultRealm (obfuscated name "x",
// as the app calls it). Setters: b(type), d(data), e(info1), f(note); getters: f() time,
// g() data, h() type, i() info1, j() note.
package io.realm;

public interface x {
    void b(int type);

    void d(String data);

    void e(String info1);

    long f();

    void f(String note);

    String g();

    int h();

    String i();

    String j();
}
