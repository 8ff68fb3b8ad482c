/* Stand-in for the host's ResultList: results and one result code per result. */
package com.torneno.suiteapi.common;

public class ResultList {
    private final Object[] results;
    private final Integer[] resultCodes;

    public ResultList(Object[] results, Integer[] resultCodes) {
        this.results = results;
        this.resultCodes = resultCodes;
    }

    public Object[] getResults() {
        return results;
    }

    public Integer[] getResultCodes() {
        return resultCodes;
    }
}
