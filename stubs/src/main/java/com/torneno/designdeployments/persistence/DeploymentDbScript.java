/* Stand-in for the host's database script of a deployment. */
package com.torneno.designdeployments.persistence;

import java.util.Objects;

public class DeploymentDbScript {
    private final String dataSourceUuid;
    private final Long documentId;
    private final Long orderId;

    private DeploymentDbScript(String dataSourceUuid, Long documentId, Long orderId) {
        this.dataSourceUuid = dataSourceUuid;
        this.documentId = documentId;
        this.orderId = orderId;
    }

    public String getDataSourceUuid() {
        return dataSourceUuid;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public Long getOrderId() {
        return orderId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeploymentDbScript that && Objects.equals(dataSourceUuid, that.dataSourceUuid)
            && Objects.equals(documentId, that.documentId) && Objects.equals(orderId, that.orderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataSourceUuid, documentId, orderId);
    }

    public static class DeploymentDbScriptBuilder {
        private String dataSourceUuid;
        private Long documentId;
        private Long orderId;

        public DeploymentDbScriptBuilder setDataSourceUuid(String dataSourceUuid) {
            this.dataSourceUuid = dataSourceUuid;
            return this;
        }

        public DeploymentDbScriptBuilder setDocumentId(Long documentId) {
            this.documentId = documentId;
            return this;
        }

        public DeploymentDbScriptBuilder setOrderId(Long orderId) {
            this.orderId = orderId;
            return this;
        }

        public DeploymentDbScript build() {
            return new DeploymentDbScript(dataSourceUuid, documentId, orderId);
        }
    }
}
