/*
 * Exposes goals from GoalRepository as LiveData lists and carries out add, update, delete,
 * check-in and active-state toggling, reporting each outcome through operationSuccess and, on
 * failure, errorMessage. Adding a goal also reads the goal-type achievements once and inserts a
 * first-goal achievement if none matches. A check-in raises the goal's day count and awards a
 * milestone when the count lands exactly on 7, 30, 100 or 365. Every award is published on
 * newAchievement, and because all results use setValue, the public methods must be called from the
 * main thread.
 */
package com.calvivex.log.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.calvivex.log.model.Achievement;
import com.calvivex.log.model.AchievementRepository;
import com.calvivex.log.model.Goal;
import com.calvivex.log.model.GoalRepository;

import java.util.Date;
import java.util.List;

/**
 * 目标ViewModel
 * 管理目标相关的数据操作
 */
public class GoalViewModel extends AndroidViewModel {
    
    private final GoalRepository repository;
    private final AchievementRepository achievementRepository;
    /**
     * These lists are fetched once in the constructor, so every call to the matching getter
     * returns the same LiveData instance; getGoalById, by contrast, asks the repository anew on
     * each call.
     */
    private final LiveData<List<Goal>> allGoals;
    private final LiveData<List<Goal>> activeGoals;
    private final LiveData<List<Goal>> completedGoals;
    /**
     * None of these three holders has an initial value, so observers receive nothing until the
     * first operation; errorMessage is never cleared, so after a failure it keeps its last text
     * even when later operations succeed.
     */
    private final MutableLiveData<Boolean> operationSuccess = new MutableLiveData<>();
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private final MutableLiveData<Achievement> newAchievement = new MutableLiveData<>();
    
    public GoalViewModel(Application application) {
        super(application);
        repository = new GoalRepository(application);
        achievementRepository = new AchievementRepository(application);
        allGoals = repository.getAllGoals();
        activeGoals = repository.getActiveGoals();
        completedGoals = repository.getCompletedGoals();
    }
    
    /**
     * 获取所有目标
     */
    public LiveData<List<Goal>> getAllGoals() {
        return allGoals;
    }
    
    /**
     * 获取所有活跃目标
     */
    public LiveData<List<Goal>> getActiveGoals() {
        return activeGoals;
    }
    
    /**
     * 获取所有已完成目标
     */
    public LiveData<List<Goal>> getCompletedGoals() {
        return completedGoals;
    }
    
    /**
     * 根据ID获取目标
     */
    public LiveData<Goal> getGoalById(long id) {
        return repository.getGoalById(id);
    }
    
    /**
     * 获取操作成功状态
     */
    public LiveData<Boolean> getOperationSuccess() {
        return operationSuccess;
    }
    
    /**
     * 获取错误信息
     */
    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * 获取新成就
     */
    public LiveData<Achievement> getNewAchievement() {
        return newAchievement;
    }
    
    /**
     * 添加目标
     */
    public void addGoal(String title, String description, Date targetDate) {
        try {
            // 验证输入
            if (title == null || title.trim().isEmpty()) {
                errorMessage.setValue("目标标题不能为空");
                operationSuccess.setValue(false);
                return;
            }
            
            // The current time is passed as the third constructor argument, and the target date is
            // applied only when given, so a null target leaves whatever the Goal constructor set.
            Goal goal = new Goal(title, description, new Date());
            
            // 设置目标日期
            if (targetDate != null) {
                goal.setTargetDate(targetDate);
            }
            
            repository.insert(goal);
            operationSuccess.setValue(true);
            
            // 检查是否已有第一个目标的成就：只看一次当前列表，随后去掉观察者，免得每次添加都多留一个
            LiveData<List<Achievement>> goalAchievements = achievementRepository.getAchievementsByType("goal");
            // observeForever is used because a ViewModel has no LifecycleOwner to observe with.
            goalAchievements.observeForever(new Observer<List<Achievement>>() {
                @Override
                public void onChanged(List<Achievement> achievements) {
                    goalAchievements.removeObserver(this);
                    boolean hasFirstGoalAchievement = false;
                    
                    // The check matches on description text, so the substring tested here must
                    // stay contained in the description written below, or every added goal would
                    // award the achievement again.
                    for (Achievement achievement : achievements) {
                        if (achievement.getDescription().contains("第一个目标")) {
                            hasFirstGoalAchievement = true;
                            break;
                        }
                    }
                    
                    if (!hasFirstGoalAchievement) {
                        // The observer is already removed, so the insert below does not reach it
                        // again; two goals added before that insert is stored may still each add
                        // the achievement.
                        Achievement firstGoalAchievement = new Achievement(
                            "目标达人",
                            "设立第一个目标",
                            1,
                            new Date(),
                            "goal"
                        );
                        
                        achievementRepository.insert(firstGoalAchievement);
                        // newAchievement is set only when an award was inserted, so adding a later
                        // goal produces no new value here.
                        newAchievement.setValue(firstGoalAchievement);
                    }
                }
            });
        } catch (Exception e) {
            errorMessage.setValue("添加目标失败: " + e.getMessage());
            operationSuccess.setValue(false);
        }
    }
    
    /**
     * 更新目标
     */
    public void updateGoal(Goal goal) {
        try {
            // 验证输入
            if (goal.getTitle() == null || goal.getTitle().trim().isEmpty()) {
                errorMessage.setValue("目标标题不能为空");
                operationSuccess.setValue(false);
                return;
            }
            
            repository.update(goal);
            operationSuccess.setValue(true);
        } catch (Exception e) {
            errorMessage.setValue("更新目标失败: " + e.getMessage());
            operationSuccess.setValue(false);
        }
    }
    
    /**
     * 删除目标
     */
    public void deleteGoal(Goal goal) {
        try {
            repository.delete(goal);
            operationSuccess.setValue(true);
        } catch (Exception e) {
            errorMessage.setValue("删除目标失败: " + e.getMessage());
            operationSuccess.setValue(false);
        }
    }
    
    /**
     * 目标打卡
     */
    public void checkInGoal(Goal goal) {
        try {
            // 检查今天是否已经打过卡
            if (goal.isCheckedInToday()) {
                errorMessage.setValue("今天已经打过卡了");
                operationSuccess.setValue(false);
                return;
            }
            
            // The count is raised before the update so that both the stored goal and the milestone
            // check below include today's check-in.
            goal.incrementTotalDays();
            
            repository.update(goal);
            operationSuccess.setValue(true);
            
            // 检查是否达成成就
            checkConsecutiveCheckInAchievements(goal);
        } catch (Exception e) {
            errorMessage.setValue("打卡失败: " + e.getMessage());
            operationSuccess.setValue(false);
        }
    }
    
    /**
     * 切换目标状态
     */
    public void toggleGoalStatus(Goal goal) {
        try {
            // The passed Goal is changed in place before it is stored, so the caller's object
            // already shows the new state, and calling this twice restores the original one.
            goal.setActive(!goal.isActive());
            repository.update(goal);
            operationSuccess.setValue(true);
        } catch (Exception e) {
            errorMessage.setValue("更改目标状态失败: " + e.getMessage());
            operationSuccess.setValue(false);
        }
    }
    
    /**
     * 检查连续打卡成就
     */
    private void checkConsecutiveCheckInAchievements(Goal goal) {
        // Milestones compare the total day count for exact equality, and the else-if chain awards
        // at most one per call: a check-in taking the count from 6 to 7 awards the 10-point
        // achievement, while reaching 8 awards nothing.
        int totalDays = goal.getTotalDays();
        
        // 连续7天打卡
        if (totalDays == 7) {
            createAchievement(
                "坚持不懈",
                "连续打卡7天",
                10
            );
        }
        // 连续30天打卡
        else if (totalDays == 30) {
            createAchievement(
                "目标达人",
                "连续打卡30天",
                30
            );
        }
        // 连续100天打卡
        else if (totalDays == 100) {
            createAchievement(
                "毅力非凡",
                "连续打卡100天",
                100
            );
        }
        // 连续365天打卡
        else if (totalDays == 365) {
            createAchievement(
                "目标大师",
                "连续打卡365天",
                300
            );
        }
    }
    
    /**
     * 创建成就
     */
    private void createAchievement(String title, String description, int points) {
        // Every award is tagged "goal", the type addGoal queries, so milestone awards also appear
        // in that list; none of their descriptions contains the first-goal text.
        Achievement achievement = new Achievement(
            title,
            description,
            points,
            new Date(),
            "goal"
        );
        
        achievementRepository.insert(achievement);
        newAchievement.setValue(achievement);
    }
}
