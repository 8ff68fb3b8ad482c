/*
 * Builds the localized text a deployment-history export needs: a caption for each deployment type
 * and status, the spreadsheet column headers, and four placeholder strings, all read in the
 * current user's locale. Two static maps, fixed at class load, tie each enum constant to a
 * resource key. The per-call methods look those keys up in the design-deployments resource bundle,
 * and getTranslatedValues gathers the results into one TranslatedValues record.
 * getCurrentUsersTimeZone supplies the user's time zone and falls back to the JVM default. Each
 * private lookup fetches the bundle again from the service context's current locale.
 */
package com.torneno.designdeploymentsapi.actions.exporthistory;

import com.torneno.designdeployments.persistence.Deployment.Status;
import com.torneno.designdeployments.persistence.Deployment.Type;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.util.BundleUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Class for assisting with DeploymentHistory Export Localization of our strings.
 */
public class ExportLocalizationHandler {
  /**
   * Built once at class load. The two create methods read only enum constants and string literals,
   * so they do not depend on the key constants declared below them.
   */
  private static final Map<Type, String> DEPLOYMENT_TYPE_TO_LOCALIZED_KEYS = createTypeToResourceKeyMap();
  private static final Map<Status, String> DEPLOYMENT_STATUS_TO_LOCALIZED_KEYS = createStatusToResourceKeyMap();
  private static final String DESIGN_DEPLOYMENTS_BUNDLE_KEY = "text.java.com.torneno.core.design-deployments.resources";
  private static final String NOT_AVAILABLE_LOCALIZED_KEY = "deploymentsTab.history.notAvailable";
  private static final String NOT_APPLICABLE_LOCALIZED_KEY = "deploymentsTab.history.notApplicable";
  private static final String EXTERNAL_SYSTEM_LOCALIZED_KEY = "deploymentsTab.externalSystem";
  private static final String NOT_VISIBLE_LOCALIZED_KEY = "deploymentsTab.history.notVisible";
  private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss a z");

  /**
   * Queried through get() on every lookup rather than cached, so locale and time zone reflect the
   * context at call time.
   */
  private final ServiceContextProvider serviceContextProvider;

  public ExportLocalizationHandler(ServiceContextProvider serviceContextProvider) {
    this.serviceContextProvider = serviceContextProvider;
  }

  /**
   * Carries every translated string for one export. The two maps are keyed by enum constant so a
   * row writer can turn a type or status straight into its caption.
   */
  public record TranslatedValues(
    Map<Type, String> deploymentTypeToTranslatedValue,
    Map<Status, String> deploymentStatusToTranslatedValue,
    List<String> excelHeaders,
    String translatedUnavailable,
    String translatedNotApplicable,
    String translatedExternalSystem,
    String translatedNotVisible
  ) {}

  /**
   * isIncoming changes only the header list. All other values are the same for both directions.
   * The arguments follow the record's component order.
   */
  public TranslatedValues getTranslatedValues(boolean isIncoming) {
    return new TranslatedValues(
      initializeDeploymentTypeToLocalizationValuesMap(),
      initializeDeploymentStatusToLocalizationValuesMap(),
      getExcelHeaders(isIncoming),
      getNotAvailableTranslatedValue(),
      getNotApplicableTranslatedValue(),
      getExternalSystemTranslatedValue(),
      getNotVisibleTranslatedValue()
    );
  }

  /**
   * A null time zone in the context means none is set for the user, so the JVM default is used and
   * callers never receive null.
   */
  public TimeZone getCurrentUsersTimeZone() {
    TimeZone timeZone = serviceContextProvider.get().getTimeZone();

    return timeZone == null ? TimeZone.getDefault() : timeZone;
  }

  /**
   * The switch is an expression over an enum with no default, so adding a Status constant without
   * a case here stops compilation instead of leaving a status without a key.
   */
  private static Map<Status, String> createStatusToResourceKeyMap() {
    Map<Status, String> statusToKey = new HashMap<>(Status.values().length);

    for (Status status : Status.values()) {
      String key = switch (status) {
        case COMPLETED -> "deploymentsTab.history.status.caption.completed";
        case COMPLETED_WITH_IMPORT_ERRORS -> "deploymentsTab.history.status.caption.importErrors";
        case COMPLETED_WITH_PUBLISH_ERRORS -> "deploymentsTab.history.status.caption.publishErrors";
        case COMPLETED_WITH_EXPORT_ERRORS -> "deploymentsTab.history.status.caption.exportErrors";
        case FAILED -> "deploymentsTab.history.status.caption.failed";
        case IN_PROGRESS -> "deploymentsTab.history.status.caption.inProgress";
        case PENDING_REVIEW -> "deploymentsTab.history.status.caption.pendingReview";
        case REJECTED -> "deploymentsTab.history.status.caption.rejected";
        case UNAVAILABLE -> "deploymentsTab.history.status.caption.unavailable";
        case REVERTED -> "deploymentsTab.history.status.caption.rolledBackSuccess";
        case REVERTED_WITH_ERRORS -> "deploymentsTab.history.status.caption.rolledBackError";
      };

      statusToKey.put(status, key);
    }

    return statusToKey;
  }

  /**
   * Many-to-one mapping: for example, INCOMING and OUTGOING both get the "direct" key, so both
   * show the same caption. As with statuses, the switch must cover every Type constant to compile.
   */
  private static Map<Type, String> createTypeToResourceKeyMap() {
    Map<Type, String> typeToKey = new HashMap<>(Type.values().length);

    for (Type type : Type.values()) {
      String key = switch (type) {
        case INCOMING, OUTGOING -> "deploymentsTab.history.deploymentTypeShort.direct";
        case INCOMING_CMD_LINE, INCOMING_MANUAL, OUTGOING_MANUAL, INCOMING_MANUAL_ADMIN_SETTINGS, OUTGOING_MANUAL_ADMIN_SETTINGS ->
          "deploymentsTab.history.deploymentTypeShort.manual";
        case INCOMING_FROM_EXTERNAL_SYSTEM, OUTGOING_FROM_EXTERNAL_SYSTEM -> "deploymentsTab.history.deploymentTypeShort.external";
      };

      typeToKey.put(type, key);
    }

    return typeToKey;
  }

  /**
   * Iterates the same Status.values() the key map was built from, so every status finds a key and
   * the result has one entry per constant.
   */
  private Map<Status, String> initializeDeploymentStatusToLocalizationValuesMap() {
    ResourceBundle bundle = BundleUtils.getBundle(DESIGN_DEPLOYMENTS_BUNDLE_KEY, serviceContextProvider.get().getLocale());

    Map<Status, String> deploymentStatusToTranslatedValues = new HashMap<>();
    for (Status status : Status.values()) {
      String resourceKey = DEPLOYMENT_STATUS_TO_LOCALIZED_KEYS.get(status);

      deploymentStatusToTranslatedValues.put(status, BundleUtils.getText(bundle, resourceKey));
    }

    return deploymentStatusToTranslatedValues;
  }

  /**
   * Same pattern as the status map: one bundle lookup per Type constant. Types that share a key
   * therefore receive identical text.
   */
  private Map<Type, String> initializeDeploymentTypeToLocalizationValuesMap() {
    ResourceBundle bundle = BundleUtils.getBundle(DESIGN_DEPLOYMENTS_BUNDLE_KEY, serviceContextProvider.get().getLocale());

    Map<Type, String> deploymentTypeToTranslatedValues = new HashMap<>();
    for (Type type : Type.values()) {
      String resourceKey = DEPLOYMENT_TYPE_TO_LOCALIZED_KEYS.get(type);

      deploymentTypeToTranslatedValues.put(type, BundleUtils.getText(bundle, resourceKey));
    }

    return deploymentTypeToTranslatedValues;
  }

  /**
   * List position equals column position. Incoming yields 15 headers: five common ones, source,
   * application, four requestedBy/On and four reviewedBy/On. Outgoing yields 11: the same five,
   * target, application and four submittedBy/On.
   */
  private List<String> getExcelHeaders(boolean isIncoming) {
    // Joined with suffixes that start with a dot, e.g. "deploymentHistoryExport.header.status".
    final String BUNDLE_PREFIX = "deploymentHistoryExport.header";

    ResourceBundle bundle = BundleUtils.getBundle(DESIGN_DEPLOYMENTS_BUNDLE_KEY, serviceContextProvider.get().getLocale());

    List<String> headers = new ArrayList<>();

    headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".deploymentUuid"));
    headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".auditUuid"));
    headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".status"));
    headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".name"));
    headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".type"));

    // Only the sixth column differs by direction: source for incoming, target for outgoing.
    if (isIncoming) {
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".source"));
    } else {
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".target"));
    }

    headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".application"));

    // The four requester columns sit at positions 8–11 in both directions. Only their resource
    // keys differ.
    if (isIncoming) {
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".requestedBy.username"));
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".requestedBy.displayName"));
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".requestedBy.email"));
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".requestedOn"));
    } else {
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".submittedBy.username"));
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".submittedBy.displayName"));
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".submittedBy.email"));
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".submittedOn"));
    }

    // Reviewer columns exist only for incoming exports, which is why the two directions differ in
    // length by four.
    if (isIncoming) {
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".reviewedBy.username"));
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".reviewedBy.displayName"));
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".reviewedBy.email"));
      headers.add(BundleUtils.getText(bundle, BUNDLE_PREFIX + ".reviewedOn"));
    }

    return headers;
  }

  /**
   * Each placeholder getter reloads the bundle for the current locale and returns a single string,
   * used wherever an export cell has no value of its own.
   */
  private String getNotAvailableTranslatedValue() {
    ResourceBundle bundle = BundleUtils.getBundle(DESIGN_DEPLOYMENTS_BUNDLE_KEY, serviceContextProvider.get().getLocale());

    return BundleUtils.getText(bundle, NOT_AVAILABLE_LOCALIZED_KEY);
  }

  /**
   * Same lookup as above, but for the "not applicable" text.
   */
  private String getNotApplicableTranslatedValue() {
    ResourceBundle bundle = BundleUtils.getBundle(DESIGN_DEPLOYMENTS_BUNDLE_KEY, serviceContextProvider.get().getLocale());

    return BundleUtils.getText(bundle, NOT_APPLICABLE_LOCALIZED_KEY);
  }

  /**
   * Supplies the text shown for the external-system value, read from the general deploymentsTab
   * key rather than one under history.
   */
  private String getExternalSystemTranslatedValue() {
    ResourceBundle bundle = BundleUtils.getBundle(DESIGN_DEPLOYMENTS_BUNDLE_KEY, serviceContextProvider.get().getLocale());

    return BundleUtils.getText(bundle, EXTERNAL_SYSTEM_LOCALIZED_KEY);
  }

  /**
   * Supplies the "not visible" placeholder, resolved in the same locale as the others.
   */
  private String getNotVisibleTranslatedValue() {
    ResourceBundle bundle = BundleUtils.getBundle(DESIGN_DEPLOYMENTS_BUNDLE_KEY, serviceContextProvider.get().getLocale());

    return BundleUtils.getText(bundle, NOT_VISIBLE_LOCALIZED_KEY);
  }
}
