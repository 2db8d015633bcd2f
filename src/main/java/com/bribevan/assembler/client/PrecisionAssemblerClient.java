/*
 * Wires the assembler into the client on the mod event bus. It registers the menu screen factory,
 * the block-entity renderer and the standalone arm part models. The renderer fetches those models
 * from the model manager by id, so each part it draws has to be listed in registerModels. Client
 * setup also installs a recipe-backed result lookup on AssemblyPieceItem and registers a stage
 * item property for the assembly piece.
 */
package com.bribevan.assembler.client;

import com.bribevan.assembler.AssemblyPieceData;
import com.bribevan.assembler.AssemblyPieceItem;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.assembler.PrecisionAssemblyRecipe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client-side wiring for the assembler: menu screens and the animated block-entity renderer. */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PrecisionAssemblerClient {

    /**
     * Not meant to be instantiated; only the static event handlers are used.
     */
    private PrecisionAssemblerClient() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(PrecisionAssemblerRegistry.MENU.get(), PrecisionAssemblerScreen::new);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(
                PrecisionAssemblerRegistry.BLOCK_ENTITY.get(), PrecisionAssemblerRenderer::new);
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        event.register(PrecisionAssemblerRenderer.TURRET);
        event.register(PrecisionAssemblerRenderer.LOWER);
        event.register(PrecisionAssemblerRenderer.UPPER);
        // Every entry of HEADS is registered, so a head added to that array is picked up here
        // without further changes.
        for (ModelResourceLocation head : PrecisionAssemblerRenderer.HEADS) {
            event.register(head);
        }
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Resolve a piece's result item from the synced recipe.
        AssemblyPieceItem.resultLookup = id -> {
            // The level is read each time the lookup runs rather than captured at setup. That is
            // because no client level exists during setup or on the title screen.
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) {
                // With no level loaded there are no synced recipes, so every piece resolves to an
                // empty result.
                return ItemStack.EMPTY;
            }
            // A missing id and a recipe of any other type both fall back to ItemStack.EMPTY, so
            // callers never receive null.
            return level.getRecipeManager()
                    .byKey(id)
                    .map(holder -> holder.value() instanceof PrecisionAssemblyRecipe recipe
                            ? recipe.result()
                            : ItemStack.EMPTY)
                    .orElse(ItemStack.EMPTY);
        };
        // bribevan:stage -- 1.0 once the piece's stage reaches 2, otherwise 0.0.
        event.enqueueWork(() -> ItemProperties.register(
                PrecisionAssemblerRegistry.ASSEMBLY_PIECE.get(),
                ResourceLocation.fromNamespaceAndPath("bribevan", "stage"),
                (stack, level, entity, seed) -> {
                    // A stack without piece data reads as 0.0, the same as an early stage.
                    AssemblyPieceData data = AssemblyPieceItem.data(stack);
                    return data != null && data.stage() >= 2 ? 1.0F : 0.0F;
                }));
    }
}
