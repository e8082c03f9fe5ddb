/*
 * Holds the fixed inputs of one mode switch plus progress fields that other threads update.
 */
package com.example.vpnpreview;

final class ModeSwitchOperation {
  public final String sourcePublicNodeId;
  public final GameRoutingSelection gameSelection;
  public final long generation;
  public final long networkEpoch;
  public final long sourceSessionId;
  public final String target;
  public final long deadline;

  /**
   * These four are volatile so writes from one thread are visible to readers on others; the paid
   * fields below are plain.
   */
  public volatile boolean stopped;
  public volatile boolean ended;
  public volatile long sessionId;
  public volatile long restartGeneration;
  /**
   * Starts at -1 while the other paid fields start at 0.
   */
  public long paidRevision = -1;
  public long paidRevocationEpoch;
  public long paidLeaseDeadline;
  public long paidSessionExpiry;

  public ModeSwitchOperation(long unusedId, long generation, long networkEpoch, long sourceSessionId,
      String target, long now, GameRoutingSelection gameSelection, String sourcePublicNodeId) {
    this.sourcePublicNodeId = sourcePublicNodeId;
    this.gameSelection = gameSelection;
    this.generation = generation;
    this.networkEpoch = networkEpoch;
    this.sourceSessionId = sourceSessionId;
    this.target = target;
    // The deadline is 45,000 after the supplied now; with now at 1,000 it is 46,000.
    deadline = now + 45_000L;
  }
}
