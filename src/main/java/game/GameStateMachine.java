package game;

public class GameStateMachine {
}
