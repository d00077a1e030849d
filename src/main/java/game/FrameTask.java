package game;

public class FrameTask {
}
