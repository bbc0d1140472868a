/*
 * Mutable holder for one JVM memory and garbage-collection sample, made up of a long timestamp and
 * the metrics S0, S1, E, O, M, CCS, YGC, YGCT, FGC, FGCT and GCT. Each field has a plain getter
 * and setter. The metric names match the S0 to GCT columns of the JVM_MEM_INFO_JSTATE table
 * created in this program.
 */
package weaver.monitor.rule.entity;

public class EntityMem {
    /**
     * This is a raw long time value, and nothing here checks its unit.
     */
    private long currentTime;
	private double s0;
    private double s1;
    private double E;
    private double O;
    private double M;
    private double CCS;
    /**
     * YGC and FGC are counts held as int, while every other metric is a double.
     */
    private int YGC;
    private double YGCT;
    private int FGC;
    private double FGCT;
    private double GCT;
    
	public long getCurrentTime() {
		return currentTime;
	}
	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}
	public double getS0() {
		return s0;
	}
	public void setS0(double s0) {
		this.s0 = s0;
	}
	public double getS1() {
		return s1;
	}
	public void setS1(double s1) {
		this.s1 = s1;
	}
	public double getE() {
		return E;
	}
	public void setE(double e) {
		E = e;
	}
	public double getO() {
		return O;
	}
	public void setO(double o) {
		O = o;
	}
	public double getM() {
		return M;
	}
	public void setM(double m) {
		M = m;
	}
	public double getCCS() {
		return CCS;
	}
	public void setCCS(double cCS) {
		CCS = cCS;
	}
	public int getYGC() {
		return YGC;
	}
	public void setYGC(int yGC) {
		YGC = yGC;
	}
	public double getYGCT() {
		return YGCT;
	}
	public void setYGCT(double yGCT) {
		YGCT = yGCT;
	}
	public int getFGC() {
		return FGC;
	}
	public void setFGC(int fGC) {
		FGC = fGC;
	}
	public double getFGCT() {
		return FGCT;
	}
	public void setFGCT(double fGCT) {
		FGCT = fGCT;
	}
	public double getGCT() {
		return GCT;
	}
	public void setGCT(double gCT) {
		GCT = gCT;
	}
    
}
