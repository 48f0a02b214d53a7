/*
 * A cancellable Bukkit event carrying a player and an item frame, both fixed at construction.
 * Listeners may mark it cancelled, and whoever fires it decides what that changes.
 */
package me.pm2.infiniteshops.events;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerUnlookPlayerShopEvent extends Event implements Cancellable
{
	private final Player player;
	private final ItemFrame itemFrame;
	
	private boolean cancelled = false;
	
	/**
	 * Bukkit finds handlers through the static getHandlerList, so the class keeps one static list,
	 * and getHandlers returns that same list.
	 */
	private static final HandlerList handlerList = new HandlerList();
	
	public PlayerUnlookPlayerShopEvent(Player player, ItemFrame itemFrame)
	{
		this.player = player;
		this.itemFrame = itemFrame;
	}
	
	@Override
	public boolean isCancelled() { return this.cancelled; }
	
	@Override
	public void setCancelled(boolean b) { this.cancelled = b; }
	
	public static HandlerList getHandlerList() { return handlerList; }
	
	@Override
	public @NotNull HandlerList getHandlers() { return getHandlerList(); }
	
	public Player getPlayer() { return player; }
	
	public ItemFrame getItemFrame() { return itemFrame; }
}
