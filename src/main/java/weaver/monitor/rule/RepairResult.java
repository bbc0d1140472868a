package weaver.monitor.rule;

/**
 * The outcome of repairing or rolling back an examine rule's findings.
 */
public class RepairResult {
}
