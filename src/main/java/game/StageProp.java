package game;

import javax.microedition.m3g.CompositingMode;

import unnamed.ModelActor;
import unnamed.Vector3;

// 关卡路障 (窗口/木板), 由 CJ<c>.3d 第2组的一行建立 (GameScreen.loadBarricades):
// [0][1][2] 位置 x,y,z, [3] 模型转角, [4][5] stopPoint x,z (敌人停下拆板的点),
// [6][7] climbStart x,z (翻越起点), [8][9] climbTarget x,z (翻越朝向, 区域内的点)
// progress 0..100 = 路障完好度 (4块木板, 每块25): 敌人每次攻击 -25, 为0时敌人翻越; 玩家按0键修复
public final class StageProp
{
	public ModelActor model;
	public Vector3 position;
	public Vector3 stopPoint;
	public Vector3 climbStart;
	public Vector3 climbTarget;
	public int progress;
	public boolean repairing;//玩家按0键修复中
	public boolean intact;//完好, 未被敌人拆过
	public boolean climbTaken;//翻越点已被敌人占用
	
	public final void setup(short[] p_row){
		this.position = new Vector3(p_row[0], p_row[1], p_row[2]);
		this.stopPoint = new Vector3(p_row[4], 0.0f, p_row[5]);
		this.climbStart = new Vector3(p_row[6], 0.0f, p_row[7]);
		this.climbTarget = new Vector3(p_row[8], 0.0f, p_row[9]);
		this.model = new ModelActor();
		this.model.showMesh("muban", CompositingMode.ALPHA);
		// Translated before it is rotated by the angle in column 3.
		this.model.translate(this.position.xComp, this.position.yComp, this.position.zComp);
		this.model.rotate(0.0f, p_row[3], 0.0f);
		this.repairing = false;
		this.climbTaken = false;
		this.setProgress(100);
	}
	
	// 完好度, 并按它显示木板 (模型第 i 个部件 = 第 i 块木板)
	public final void setProgress(int p_progress){
		// Progress is kept within 0..100.
		if (p_progress > 100){
			p_progress = 100;
		}else if (p_progress < 0){
			p_progress = 0;
		}
		this.progress = p_progress;
		// Only reaching 100 ends a repair and marks the barricade intact.
		if (this.progress >= 100){
			this.repairing = false;
			this.intact = true;
		}
		for (int i = 0; i < this.model.getMeshCount(); ++i){
			// Board i is shown while progress is above i*25. So 100 shows four boards, 60 shows
			// boards 0 to 2, and 0 shows none.
			this.model.setMeshFlag(i, (byte)(this.progress > i * 25 ? 1 : 0));
		}
	}
	
	// 敌人拆板: p_amount 为负
	public final void nudge(int p_amount){
		this.setProgress(this.progress + p_amount);
	}
	
	// 读档后按 progress 刷新木板
	public final void applyState(){
		this.setProgress(this.progress);
	}
	
	public final void update(){
		if (this.repairing && this.progress < 100){
			// One point per update, so a full repair from 0 takes 100 updates.
			this.setProgress(this.progress + 1);
		}
	}
	
	public final void dispose(){
		this.model.release();
		this.model = null;
	}
}
