package net.zenvanor.vortexpacks.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionManagerTest {

    private final VersionManager versions = new VersionManager();

    @Test
    void packFormatFollowsTheBuiltInTableWithoutAMapping() {
        assertEquals(8, versions.getPackFormat("1.18.2"));
        assertEquals(34, versions.getPackFormat("1.21.1"));
        assertEquals(42, versions.getPackFormat("1.21.3"));
        assertEquals(46, versions.getPackFormat("1.21.4"));
        assertEquals(75, versions.getPackFormat("1.21.11"));
    }

    @Test
    void protocolMapsToTheVersionName() {
        assertEquals("1.21.4", versions.getVersionName(769));
        assertEquals("1.18.2", versions.getVersionName(100));
    }
}
