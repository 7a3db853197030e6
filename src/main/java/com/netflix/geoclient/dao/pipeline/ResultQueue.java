/*
 * Callback into which clients and the executor offer each result.
 */
package com.netflix.geoclient.dao.pipeline;

interface ResultQueue {

    void offer(PipelineResult result);
}
