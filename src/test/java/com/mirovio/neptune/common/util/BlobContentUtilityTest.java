/*
 * Tests how BlobContentUtility detects http(s) URLs and builds /content URLs that carry a Base64
 * path and the BLOB file type.
 */
package com.mirovio.neptune.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BlobContentUtilityTest {

    @Test
    void recognisesAndRebuildsBlobUrls() {
        assertTrue(BlobContentUtility.isBlob("HTTPS://cdn/a.vtt"));
        assertTrue(BlobContentUtility.isBlob("http://cdn/a.vtt"));
        assertFalse(BlobContentUtility.isBlob("ftp://cdn/a.vtt"));
        // A null URL is not a blob, and no exception is thrown.
        assertFalse(BlobContentUtility.isBlob(null));

        // "??>" is "Pz8+" in standard Base64: the URL-safe alphabet gives '-' for '+'.
        assertEquals("/content/Pz8-?fileType=BLOB", BlobContentUtility.rebuildURL("??>"));
        // Here the padding "=" stays in the path, and a responseType=BASE64 parameter follows the
        // fileType parameter.
        assertEquals("/content/YWI=?fileType=BLOB&responseType=BASE64", BlobContentUtility.rebuildURLWithReturnTypeBase64("ab"));
    }
}
