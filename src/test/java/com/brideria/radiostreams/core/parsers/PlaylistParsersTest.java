package com.brideria.radiostreams.core.parsers;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PlaylistParsersTest {

    private static final String STREAM = "http://media.pbs.gov.tw:8000/PBS";

    @Test
    public void eachParserFindsTheStreamOfAPlaylistAndNoneInAnEmptyOne() {
        assertEquals(STREAM, new M3UParser().parseStreamUrl("#EXTM3U\n#EXTINF:-1,全國網\n" + STREAM + "\n").toString());
        assertEquals(STREAM, new PLSParser().parseStreamUrl("[playlist]\r\nNumberOfEntries=1\r\nfile1=" + STREAM + "\r\nTitle1=全國網\r\n").toString());
        assertEquals(STREAM, new XSPFParser().parseStreamUrl("<?xml version=\"1.0\"?><playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">"
                + "<location>http://media.pbs.gov.tw/list.xspf</location><trackList><track><title>全國網</title><location>"
                + STREAM + "</location></track></trackList></playlist>").toString());
        for (IParser parser : new IParser[] {new M3UParser(), new PLSParser(), new XSPFParser()}) {
            assertNull(parser.parseStreamUrl(""));
        }
    }
}
