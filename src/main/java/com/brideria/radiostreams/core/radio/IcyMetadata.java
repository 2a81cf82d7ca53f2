package com.brideria.radiostreams.core.radio;

/**
 * "Now playing" metadata of a stream. title and url come from the in-band ICY metadata block
 * (StreamTitle='...';StreamUrl='...';). radioTitle is the station name, which servers send in the
 * icy-name response header rather than in the block, so parse leaves it as it is.
 * The fields are public and the no-argument constructor is kept, so the native decoder can build
 * an instance and fill the fields itself.
 */
public class IcyMetadata {

    public String title;
    public String radioTitle;
    public String url;

    public IcyMetadata() {
    }

    /**
     * Builds the metadata from one ICY metadata block; see parse.
     */
    public IcyMetadata(String metadata) {
        parse(metadata);
    }

    /**
     * Reads StreamTitle and StreamUrl from an ICY metadata block such as
     * "StreamTitle='Artist - Song';StreamUrl='http://example.com/';". The block may carry
     * trailing NUL padding. A quoted value ends at the first "';" (or at the last quote), so
     * apostrophes inside a title are kept: StreamTitle='Guns N' Roses - Patience'; gives
     * "Guns N' Roses - Patience". Keys are matched without regard to case; a key that is absent
     * leaves its field unchanged. A null block changes nothing.
     */
    public void parse(String metadata) {
        if (metadata == null) {
            return;
        }
        String block = metadata;
        int nul = block.indexOf('\0');
        if (nul >= 0) {
            block = block.substring(0, nul);
        }

        int pos = 0;
        int n = block.length();
        while (pos < n) {
            int eq = block.indexOf('=', pos);
            if (eq < 0) {
                break;
            }
            String key = block.substring(pos, eq).trim();
            int valueStart = eq + 1;
            String value;
            int next;
            if (valueStart < n && block.charAt(valueStart) == '\'') {
                int end = block.indexOf("';", valueStart + 1);
                if (end < 0) {
                    // Last value, possibly without the closing ';'.
                    end = block.lastIndexOf('\'');
                    if (end <= valueStart) {
                        end = n;
                    }
                    next = n;
                } else {
                    next = end + 2;
                }
                value = block.substring(valueStart + 1, end);
            } else {
                int end = block.indexOf(';', valueStart);
                if (end < 0) {
                    end = n;
                }
                value = block.substring(valueStart, end).trim();
                next = end + 1;
            }

            if (key.equalsIgnoreCase("StreamTitle")) {
                title = value;
            } else if (key.equalsIgnoreCase("StreamUrl")) {
                url = value;
            }
            pos = next;
        }
    }

    @Override
    public String toString() {
        return "IcyMetadata [title=" + title + ", radioTitle=" + radioTitle + ", url=" + url + "]";
    }
}
