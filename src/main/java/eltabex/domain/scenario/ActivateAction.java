package eltabex.domain.scenario;

import eltabex.Intl;
import eltabex.PyroMod;

import thunderheadeng.util.Task;

/**
 * Activates a scenario of a model as an undoable task.
 */
public class ActivateAction {

    private ActivateAction() {
    }

    /** Does nothing when scenario is null or already active. */
    public static void run(PyroMod pyMod, Scenario scenario) {
        ScenarioList scenarios = pyMod.getScenarios();
        // The scenario is compared by identity; activating the already active scenario would run a
        // task that changes nothing.
        if (scenario == null || scenario == scenarios.getActive())
            return;
        Task task = scenarios.taskSetActive(scenario);
        // Run through the task manager under this name so the activation can be undone as one
        // step.
        pyMod.getTaskManager().exec(task, Intl.intl("Activate Scenario"));
    }
}
