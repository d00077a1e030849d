package game;

public class StageProp {
}
