package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's net.sourceforge.zbar.Symbol: one decoded code and its text.
 */
public class Symbol {
    final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
