/*
 * Gson-bound request entry that names one database script file and its order id, together with
 * public key names and byte size limits.
 */
package com.torneno.designdeploymentsapi.actions.deployments;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class DeployDatabaseScriptRequest {
  public static final String DATA_SOURCE_UUID_KEY = "dataSource";
  /**
   * Neither this key nor the data source key is bound to a field in this class.
   */
  public static final String DATABASE_SQL_KEY = "databaseScripts";
  public static final String FILE_NAME_KEY = "fileName";
  public static final String ORDER_ID_KEY = "orderId";
  /**
   * 5 × 1024 × 1024 bytes for a single script.
   */
  public static final int MAX_DDL_SIZE_BYTES = 5242880; //5mb
  /**
   * 10 × 1024 × 1024 bytes for all scripts together.
   */
  public static final int MAX_TOTAL_DDL_SIZE_BYTES = 10485760; //10 mb

  @SerializedName(FILE_NAME_KEY)
  private String fileName;

  @SerializedName(ORDER_ID_KEY)
  private Long orderId;

  public String getFileName() { return fileName; }

  public void setFileName(final String fileKey) { this.fileName = fileKey; }

  public Long getOrderId() { return orderId;  }

  public void setOrderId(final Long orderId) { this.orderId = orderId;  }

  @Override
  public boolean equals(Object o) {
    if(this == o) return true;
    if(o == null || getClass() != o.getClass()) return false;
    final DeployDatabaseScriptRequest that = (DeployDatabaseScriptRequest) o;
    return Objects.equals(fileName, that.fileName) && Objects.equals(orderId, that.orderId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fileName, orderId);
  }
}
