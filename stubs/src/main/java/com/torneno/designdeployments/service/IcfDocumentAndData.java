/* Stand-in for the host's decrypted customization file: its document and its bytes. */
package com.torneno.designdeployments.service;

import com.torneno.suiteapi.knowledge.Document;

public class IcfDocumentAndData {
    private final Document icfDoc;
    private final byte[] data;

    public IcfDocumentAndData(Document icfDoc, byte[] data) {
        this.icfDoc = icfDoc;
        this.data = data;
    }

    public Document getIcfDoc() {
        return icfDoc;
    }

    public byte[] getData() {
        return data;
    }
}
