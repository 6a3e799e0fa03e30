/*
 * Identifies the operation passed with parameters to DataLoader.startTaskForResult, which hands it
 * to the background Task it creates.
 */
package com.model;

public enum TaskType
{
	// 渠道一：
	TaskOrMethod_FindVersion, 
	TaskOrMethod_FindEditorScore, 
	TaskOrMethod_FindNewsinfoList, 
	TaskOrMethod_InsertQueryLog, 
	TaskOrMethod_FindContentInfo, 
	TaskOrMethod_AddFeedbackInfo, 
	TaskOrMethod_AddQuestionnaire, 
	TaskOrMethod_AddPersonAccount,
	TaskOrMethod_FindNewsByKeyword,
	TaskOrMethod_Login,
	TaskOrMethod_SendVerification,
}
